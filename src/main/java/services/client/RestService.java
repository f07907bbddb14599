/*
 * Retrofit declaration of the API endpoints. Each method returns a Call that sends nothing until
 * execute or enqueue runs it. Paths resolve against the base URL set in ClientInstance. Bodies and
 * replies pass through Gson, so the SerializedName annotations on the models fix the JSON keys.
 */
package services.client;

import java.util.Map;

import models.answer.AnswerResponse;
import models.auth.Auth;
import models.auth.Login;
import models.auth.User;
import models.auth.UserContent;
import models.auth.UserInfo;
import models.award.AwardList;
import models.base.ResultResponse;
import models.challenge.ChallengeList;
import models.challenge.ChallengePagination;
import models.challenge.ChallengePoints;
import models.challenge.ChallengeRequest;
import models.challenge.ChallengeResponse;
import models.challenge.ChallengeUser;
import models.company.ListCompanies;
import models.content.Content;
import models.content.ResultsContent;
import models.publish.PublishRequest;
import models.publish.PublishResponse;
import models.social.FollowRequest;
import models.social.SocialRequest;
import models.social.SocialResponse;
import models.social.SocialUser;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

public interface RestService {

    @POST("UsersAPI/Login")
    Call<Login> login(@Body Auth auth);

    @GET("CompanyAPI/GetCompanies")
    Call<ListCompanies> listCompanies();

    @GET("AwardAPI/GetAllAwards")
    Call<AwardList> listAwards();

    @POST("UsersAPI/GetUser")
    Call<User> getUser(@Body UserInfo info);

    @POST("ContentAPI/SaveContent")
    Call<ResultsContent> saveContent(@Body Content content);

    /**
     * Both social lists share the SocialResponse reply but take different page-request bodies:
     * SocialRequest here and SocialUser below.
     */
    @POST("UsersAPI/GetSocialByUser")
    Call<SocialResponse> getFollows(@Body SocialRequest social);

    @POST("UsersAPI/GetAllSocialUser")
    Call<SocialResponse> listSocialUsers(@Body SocialUser social);

    /**
     * A PublishRequest built with two arguments asks for at most 100 items through Top.
     */
    @POST("ContentAPI/GetPublishByContentId")
    Call<PublishResponse> getPublish(@Body PublishRequest publish);

    @POST("UsersAPI/SaveUserFollow")
    Call<ResultResponse> saveFollow(@Body FollowRequest follow);

    @POST("ChallengeAPI/GetAllChallenges")
    Call<ChallengeList> listChallenges(@Body ChallengePagination challenges);

    /**
     * The id goes into the URL path. For example, 12 becomes ChallengeAPI/GetAnswerById/12.
     */
    @GET("ChallengeAPI/GetAnswerById/{id}")
    Call<AnswerResponse> getAnswer(@Path("id") int id);

    /**
     * Both the request and the reply use nested Item classes of the challenge models.
     */
    @POST("ChallengeAPI/GetChallengerByContentId")
    Call<ChallengeResponse.Item> getChallengeById(@Body ChallengeRequest.Item id);

    /**
     * Multipart upload: each map key becomes a part name and each RequestBody becomes that part's
     * content. The Accept header asks for a JSON reply, which Gson maps to ResultResponse.
     */
    @Headers("Accept: application/json")
    @Multipart
    @POST("MultimediaAPI/PostChallengeUploadFile")
    Call<ResultResponse> uploadChallenge(@PartMap Map<String, RequestBody> map);

    @POST("ChallengeAPI/SaveChallengeQueryByUser")
    Call<ChallengePoints> saveChallenge(@Body ChallengeUser user);

    /**
     * Same multipart shape as uploadChallenge, sent to the user image endpoint.
     */
    @Headers("Accept: application/json")
    @Multipart
    @POST("MultimediaAPI/PostUserImage")
    Call<ResultResponse> postUserImage(@PartMap Map<String, RequestBody> map);

    /**
     * Sends a UserContent body and reads the plain ResultResponse reply.
     */
    @POST("ContentAPI/SaveUserContent")
    Call<ResultResponse> saveUserContent(@Body UserContent userContent);
}
