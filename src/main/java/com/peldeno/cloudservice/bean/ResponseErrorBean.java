/*
 * Error payload of a status and a message, which the services turn into JSON with Gson and pass to
 * ResultCallback.onError.
 */
package com.peldeno.cloudservice.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseErrorBean implements Serializable {
    /**
     * -1:失败
     */
    @SerializedName("status")
    public int status;
    @SerializedName("message")
    public String message;

    public ResponseErrorBean(int status, String message){
        this.status = status;
        this.message = message;
    }
}
