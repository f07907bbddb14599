package services.auth;

import models.auth.Token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Token endpoint, relative to the WebAPI/ base of AuthInstance (not WebAPI/api/).
 */
public interface AuthService {

    @FormUrlEncoded
    @POST("token")
    Call<Token> token(@Field("grant_type") String grantType,
                      @Field("username") String username,
                      @Field("password") String password);

}
