/* Stand-in for NoHttp's request methods (see NoHttp.java). */
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    /**
     * NoHttp also has PUT, DELETE, HEAD, PATCH and other methods.
     */
    GET, POST
}
