package wolf.turbo.maxboost.security.booster.d;

/**
 * Decoder of the package-name table in d/a/PackageLists. The table hides the code's own strings,
 * so nothing here decodes it: every call throws, which PackageFilter catches and logs.
 */
public class PayloadDecoder {
    public static byte[] decode(byte[] input) {
        throw new UnsupportedOperationException("encoded package table is not decoded");
    }
}
