// Small stand-in for xUtils' HTTP part (com.lidroid.xutils), written for this project: only the
// members the app uses. The form fields of a request.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final List<String[]> bodyParams = new ArrayList<String[]>();

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[] { name, value });
    }

    /** The body fields as application/x-www-form-urlencoded text (UTF-8). */
    public String getFormBody() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] param : bodyParams) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param[0], "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
