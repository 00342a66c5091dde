package minetra;

/**
 * The licence checker that ServerCore asks before it opens a session for a database user. It
 * accepts no key: every key gets a refusal message.
 */
final class LicenseChecker
{
    private LicenseChecker()
    {
    }

    /**
     * Returns null for an accepted key and a message otherwise; here always the message.
     */
    static String check(String key)
    {
        return "The license key is not valid";
    }
}
