package minetra;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Crypts passwords as the users' records and the bootstrap file keep them: the traditional Unix
 * crypt, two salt characters followed by the hash, so a password is checked by crypting it again
 * with the salt of the stored one. Hands on to commons-codec's UnixCrypt.
 */
final class PasswordEncoder
{
    private PasswordEncoder()
    {
    }

    /**
     * Crypts with a new random salt.
     */
    static String crypt(String password)
    {
        return UnixCrypt.crypt(password);
    }

    static String crypt(String password, String salt)
    {
        return UnixCrypt.crypt(password, salt);
    }

    /**
     * The superuser's password as the bootstrap file keeps it, checked by XmlUser.verifyPassword.
     */
    static String encode(String password)
    {
        return crypt(password);
    }
}
