/*
 * Concrete path-spec node whose instances come only from PATH_FACTORY, which passes value and step
 * links in the order given; parse hands a string to PathExpressionParser and returns the root node
 * it builds.
 */
package minetra;

public class PathStep extends TreeNode<PathStep> {

    private PathStep(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, PathStep firstChildValue, PathStep nextSiblingValue, PathStep firstChildStep, PathStep nextSiblingStep, int type, String uri, String localname) {
        super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname);
    }

    public static PathStep parse(String s) {
        return new PathExpressionParser(s).parse();
    }

    /**
     * Unlike the factory in IndexedStepMatcher, no links are swapped here.
     */
    public static final NodeFactory<PathStep> PATH_FACTORY = new NodeFactory<PathStep>() {
        public PathStep create(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, PathStep firstChildValue, PathStep nextSiblingValue, PathStep firstChildStep, PathStep nextSiblingStep, int type, String uri, String localname) {
            return new PathStep(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname);
        }
    };

}
