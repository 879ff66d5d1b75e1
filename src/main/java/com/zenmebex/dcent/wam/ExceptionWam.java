/*
 * Pairs a numeric error code with a message; the message also goes to Exception, so getMessage
 * returns it.
 */
package com.zenmebex.dcent.wam;

class ExceptionWam extends Exception {
    private int _err_code;
    private String _err_msg;

    public ExceptionWam(int err_code, String err_msg) {
        super(err_msg);
        _err_code = err_code;
        _err_msg = err_msg;
    }

    public int get_err_code() {
        return _err_code;
    }

    public String get_err_msg() {
        return _err_msg;
    }
}
