/*
 * Social user reply: a ResultResponse plus the UserArray list mapped to Followed items.
 */
package models.social;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import models.base.ResultResponse;

@SuppressWarnings("unused")
public class SocialResponse extends ResultResponse {

    @SerializedName("UserArray")
    public List<Followed> follows;
}
