/*
 * Fixed set of numeric error codes exposed as shared constant instances; the private constructor
 * means no other instances can be created, so callers pick one of these constants. The number is
 * readable through the public field or getCode, and toString renders only the number, e.g.
 * NO_AD_RESPONSE prints as "303".
 */
package vast;

public class VastErrorCode {

    public static final VastErrorCode XML_PARSE_ERROR = new VastErrorCode(100);
    public static final VastErrorCode SCHEMA_VALIDATION_ERROR = new VastErrorCode(101);
    public static final VastErrorCode MEDIA_NOT_SUPPORTED = new VastErrorCode(202);
    public static final VastErrorCode WRAPPER_ERROR = new VastErrorCode(300);
    public static final VastErrorCode WRAPPER_LIMIT_REACHED = new VastErrorCode(301);
    public static final VastErrorCode WRAPPER_NO_AD = new VastErrorCode(302);
    public static final VastErrorCode NO_AD_RESPONSE = new VastErrorCode(303);
    public static final VastErrorCode GENERAL_LINEAR_ERROR = new VastErrorCode(400);
    public static final VastErrorCode LINEAR_NOT_FOUND = new VastErrorCode(401);
    public static final VastErrorCode LINEAR_MEDIA_NOT_PLAYABLE = new VastErrorCode(403);
    public static final VastErrorCode LINEAR_MEDIA_NOT_SUPPORTED = new VastErrorCode(405);
    public static final VastErrorCode COMPANION_ERROR = new VastErrorCode(600);
    public static final VastErrorCode UNDEFINED_ERROR = new VastErrorCode(900);

    public final int code;

    private VastErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return String.format("%s", code);
    }
}
