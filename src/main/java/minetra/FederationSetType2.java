/*
 * A FederatedMap over a remote federation client that reports store kind 1.
 */
package minetra;

public final class FederationSetType2 extends FederatedMap
{

	public FederationSetType2(RemoteFederationClient federationSet)
	{
		super(federationSet);
	}

	public byte getStoreKind()
	{
		return 1;
	}
}
