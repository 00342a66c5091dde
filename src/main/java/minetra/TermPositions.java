package minetra;

public interface TermPositions extends DataStream {
    int getPositionCount();
}
