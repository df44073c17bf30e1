/*
 * Callback for a background init step, then a success or failure Response.
 */
package com.tutk.utils;

public interface OnInitListener {

    void doInBackground();

    void success(Response response);

    void failure(Response response);

}
