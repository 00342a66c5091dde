/*
 * Federated map built over a remote federation client, reporting store kind 1.
 */
package minetra;

public final class RemoteFederationMap extends FederatedMap
{

	public RemoteFederationMap(RemoteFederationClient federationSet)
	{
		super(federationSet);
	}

	public byte getStoreKind()
	{
		return 1;
	}
}
