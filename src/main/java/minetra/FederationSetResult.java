/*
 * Federated map whose store kind is reported as 2; all other behaviour comes from FederatedMap.
 */
package minetra;

public final class FederationSetResult extends FederatedMap {
	public FederationSetResult(RemoteFederationClient federationSet) {
		super(federationSet);
	}

	public byte getStoreKind() {
		return 2;
	}
}
