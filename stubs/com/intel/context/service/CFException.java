// Stand-in for the context service API that binds this source; the real one is served by no registry.
package com.intel.context.service;

public class CFException extends Exception {
    public enum Source { CFERROR_SRC_SOURCE }

    public enum ErrorCode { CFERROR_INVALID_PARAM }

    private Source mSource;
    private ErrorCode mErrCode;
    private String mMessage;

    public void setSource(Source source) {
        mSource = source;
    }

    public Source getSource() {
        return mSource;
    }

    public void setErrCode(ErrorCode errCode) {
        mErrCode = errCode;
    }

    public ErrorCode getErrCode() {
        return mErrCode;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }
}
