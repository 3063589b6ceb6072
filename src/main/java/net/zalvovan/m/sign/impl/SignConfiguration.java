/*
 * Mutable holder for the sign service's endpoint URLs and domain, together with the SignError
 * catalogue pairing numeric codes with messages. Each URL is a plain getter and setter pair with
 * no validation, so an unset field reads back as null and nothing here checks that a URL is
 * present. The error codes group by range: 101 for connection failure, 800s for missing URL
 * settings, 820 for a missing domain, 900 for absent input and 999 as the fallback.
 */
package net.zalvovan.m.sign.impl;

public class SignConfiguration {

    /**
     * Each constant's code and message are fixed at declaration and never change; all codes are
     * distinct, so a code maps back to at most one constant, though no lookup from code to
     * constant is provided.
     */
    public enum SignError {

        SERVER_CONNECTION_FAILED(101, "인증 서버 연결에 실패하였습니다."),
        NOT_EXIST_LOGIN_URL_CONFIGURATION(800,"login URL이 설정되지 않았습니다. 설정을 확인해주세요."),
        NOT_EXIST_LOGIN_COMPLETE_URL_CONFIGURATION(801,"login 완료 URL이 설정되지 않았습니다. 설정을 확인해주세요"),
        NOT_EXIST_SIGN_UP_URL_CONFIGURATION(802,"sign-up URL이 설정되지 않았습니다. 설정을 확인해주세요"),
        NOT_EXIST_FIND_EMAIL_URL_CONFIGURATION(803,"find email URL이 설정되지 않았습니다. 설정을 확인해주세요"),
        NOT_EXIST_FIND_PASSWORD_URL_CONFIGURATION(804,"find password URL이 설정되지 않았습니다. 설정을 확인해주세요"),
        NOT_EXIST_MODIFY_PASSWORD_URL_CONFIGURATION(805,"modify password URL이 설정되지 않았습니다. 설정을 확인해주세요"),
        NOT_EXIST_MODIFY_PHONE_NUMBER_PASSWORD_URL_CONFIGURATION(806,"modify phone number URL이 설정되지 않았습니다. 설정을 확인해주세요"),
        NOT_EXIST_REFRESH_PUBLIC_TOKEN_URL_CONFIGURATION(810,"refresh public token URL이 설정되지 않았습니다. 설정을 확인해주세요"),
        NOT_EXIST_REFRESH_USER_TOKEN_URL_CONFIGURATION(811,"refresh user token URL이 설정되지 않았습니다. 설정을 확인해주세요"),
        NOT_EXIST_DOMAIN(820, "domain이 설정되지 않았습니다."),
        NO_INPUT_VALUE(900, "입력 값이 존재하지 않습니다."),
        /**
         * 999 is the catch-all code for failures not covered by a more specific constant.
         */
        UNKNOWN_ERROR(999, "알 수 없는 오류가 발생했습니다.");

        private final int code;
        private final String message;

        SignError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Unset fields read as null. The explicit null initialisers and the bare declarations of
     * stipulationUrl, policyUrl, modifyPasswordUrl and modifyPhoneNumberUrl behave the same, since
     * Java reference fields default to null.
     */
    private String loginUrl = null;
    private String loginResultUrl = null;
    private String loginCompleteUrl = null;
    private String signUpUrl = null;
    private String stipulationUrl;
    private String policyUrl;
    private String findEmailUrl = null;
    private String findPasswordUrl = null;
    private String modifyPasswordUrl;
    private String modifyPhoneNumberUrl;
    private String refreshTokenUrl = null;
    /**
     * The domain is kept apart from the URL fields; like them it is stored exactly as given, with
     * no trimming or format check.
     */
    private String domain = null;

    public String getLoginUrl() {
        return loginUrl;
    }

    /**
     * Setters overwrite the previous value without checks; passing null returns the field to its
     * unset state.
     */
    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * loginResultUrl has no matching SignError constant, unlike loginUrl (800) and
     * loginCompleteUrl (801).
     */
    public String getLoginResultUrl() {
        return loginResultUrl;
    }

    public void setLoginResultUrl(String loginResultUrl) {
        this.loginResultUrl = loginResultUrl;
    }

    public String getLoginCompleteUrl() {
        return loginCompleteUrl;
    }

    public void setLoginCompleteUrl(String loginCompleteUrl) {
        this.loginCompleteUrl = loginCompleteUrl;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public void setSignUpUrl(String signUpUrl) {
        this.signUpUrl = signUpUrl;
    }

    public String getFindEmailUrl() {
        return findEmailUrl;
    }

    public void setFindEmailUrl(String findEmailUrl) {
        this.findEmailUrl = findEmailUrl;
    }

    public String getFindPasswordUrl() {
        return findPasswordUrl;
    }

    public void setFindPasswordUrl(String findPasswordUrl) {
        this.findPasswordUrl = findPasswordUrl;
    }

    public String getModifyPasswordUrl() {
        return modifyPasswordUrl;
    }

    public void setModifyPasswordUrl(String modifyPasswordUrl) {
        this.modifyPasswordUrl = modifyPasswordUrl;
    }

    public String getModifyPhoneNumberUrl() {
        return modifyPhoneNumberUrl;
    }

    public void setModifyPhoneNumberUrl(String modifyPhoneNumberUrl) {
        this.modifyPhoneNumberUrl = modifyPhoneNumberUrl;
    }

    public String getRefreshTokenUrl() {
        return refreshTokenUrl;
    }

    /**
     * One refresh URL is stored, while the enum has separate codes for public-token (810) and
     * user-token (811) refresh.
     */
    public void setRefreshTokenUrl(String refreshTokenUrl) {
        this.refreshTokenUrl = refreshTokenUrl;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    public void setPolicyUrl(String policyUrl) {
        this.policyUrl = policyUrl;
    }

    public String getStipulationUrl() {
        return stipulationUrl;
    }

    public void setStipulationUrl(String stipulationUrl) {
        this.stipulationUrl = stipulationUrl;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
