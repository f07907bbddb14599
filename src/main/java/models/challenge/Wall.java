/*
 * Holds one wall post, which may also be a challenge, with author, content, like and comment
 * counts, nested comments and challenge details. Only comments has a SerializedName. The other
 * fields map by their own names, so renaming one changes the JSON key it reads. The constructor
 * copies each argument into its field and starts animate as false. Most accessors read or replace
 * a single field.
 */
package models.challenge;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import models.publish.Comment;

/**
 * Manage: wall with posts
 */

public class Wall {

    /**
     * Read from the ListComment key; getComments hands back this same list reference.
     */
    @SerializedName("ListComment")
    private List<Comment> comments;

    /**
     * Mapped by field name, so the capitalisation here must match the JSON keys.
     */
    private String UserName, Picture;
    /**
     * type is an int kept apart from ContentTypeId and the ContentType string; nothing here
     * relates the three.
     */
    private int ContentTypeId, CountLike, CountComment, type, ContentParentId;
    private int ChallengeId, ChallengeTypeId, ChallengePoint;
    /**
     * LimitDateChallenge stays raw text; nothing in this class parses it.
     */
    private String LimitDateChallenge, ChallengeDescription, ChallengeTitle, ContentDescription;
    /**
     * ContentId and UserId are Strings, while ChallengeRequest.Item takes int ids, so they must be
     * parsed before they are passed there.
     */
    private String ContentId, UserId, FilePath, strContent, ContentType;
    /**
     * Boolean wrappers, not primitives: each is null when passed null or when its JSON key is
     * absent, and unboxing that null in a condition throws NullPointerException.
     */
    private Boolean IsActive, IsLike, IsParticipated, IsChallenge;
    /**
     * UI state only: no constructor argument sets it, and toString leaves it out.
     */
    private boolean animate;

    /**
     * Takes 24 positional arguments in an order different from the field declarations; runs of
     * same-typed ones, such as the String ids and paths or the int counts, still compile if two of
     * them are swapped.
     */
    public Wall(String UserName, String ContentDescription, String Picture, String ContentId, String UserId, String FilePath, String strContent, Boolean IsActive, int ContentTypeId, String ContentType, Boolean IsLike, int CountLike, int CountComment, List<Comment> comments, int type, Boolean IsChallenge, String ChallengeTitle, String ChallengeDescription, int ChallengePoint, Boolean IsParticipated, String LimitDateChallenge, int ChallengeTypeId, int ChallengeId, int ContentParentId) {
        this.ContentDescription = ContentDescription;
        this.ChallengeId = ChallengeId;
        this.ChallengeTypeId = ChallengeTypeId;
        this.IsChallenge = IsChallenge;
        this.ChallengeTitle = ChallengeTitle;
        this.ChallengeDescription = ChallengeDescription;
        this.ChallengePoint = ChallengePoint;
        this.IsParticipated = IsParticipated;
        this.LimitDateChallenge = LimitDateChallenge;
        this.UserName = UserName;
        this.Picture = Picture;
        this.ContentId = ContentId;
        this.UserId = UserId;
        this.FilePath = FilePath;
        this.strContent = strContent;
        this.IsActive = IsActive;
        this.ContentTypeId = ContentTypeId;
        this.ContentType = ContentType;
        this.IsLike = IsLike;
        this.CountLike = CountLike;
        this.CountComment = CountComment;
        this.comments = comments;
        this.type = type;
        this.ContentParentId = ContentParentId;
        // Every newly built post starts with animate off, whatever the other arguments.
        animate = false;
    }

    /**
     * Text kept apart from strContent; each is stored exactly as given.
     */
    public String getContentDescription() {
        return ContentDescription;
    }

    public void setContentDescription(String ContentDescription) {
        this.ContentDescription = ContentDescription;
    }

    public int getChallengeId() {
        return ChallengeId;
    }

    public void setChallengeId(int ChallengeId) {
        this.ChallengeId = ChallengeId;
    }

    public int getChallengeTypeId() {
        return ChallengeTypeId;
    }

    public void setChallengeTypeId(int ChallengeTypeId) {
        this.ChallengeTypeId = ChallengeTypeId;
    }

    /**
     * Drops the Is prefix: returns IsChallenge and may be null.
     */
    public Boolean getChallenge() {
        return IsChallenge;
    }

    public void setChallenge(Boolean challenge) {
        IsChallenge = challenge;
    }

    public String getChallengeTitle() {
        return ChallengeTitle;
    }

    public void setChallengeTitle(String ChallengeTitle) {
        this.ChallengeTitle = ChallengeTitle;
    }

    public String getChallengeDescription() {
        return ChallengeDescription;
    }

    public void setChallengeDescription(String ChallengeDescription) {
        this.ChallengeDescription = ChallengeDescription;
    }

    /**
     * Holds 0 unless a value was passed or read.
     */
    public int getChallengePoint() {
        return ChallengePoint;
    }

    public void setChallengePoint(int ChallengePoint) {
        this.ChallengePoint = ChallengePoint;
    }

    /**
     * Returns IsParticipated, which may be null.
     */
    public Boolean getParticipated() {
        return IsParticipated;
    }

    public void setParticipated(Boolean participated) {
        IsParticipated = participated;
    }

    /**
     * Returns the limit date as received text; any time comparison must parse it first.
     */
    public String getLimitDateChallenge() {
        return LimitDateChallenge;
    }

    public void setLimitDateChallenge(String LimitDateChallenge) {
        this.LimitDateChallenge = LimitDateChallenge;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the stored list itself, or null if none was supplied.
     */
    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Does not update CountComment; callers that add or remove comments must adjust that count
     * separately.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public String getPicture() {
        return Picture;
    }

    public void setPicture(String Picture) {
        this.Picture = Picture;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    /**
     * The id stays a String here; convert it where an int content id is needed.
     */
    public String getContentId() {
        return ContentId;
    }

    public void setContentId(String ContentId) {
        this.ContentId = ContentId;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String UserId) {
        this.UserId = UserId;
    }

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String FilePath) {
        this.FilePath = FilePath;
    }

    public String getStrContent() {
        return strContent;
    }

    public void setStrContent(String strContent) {
        this.strContent = strContent;
    }

    /**
     * Returns IsActive, which may be null.
     */
    public Boolean getActive() {
        return IsActive;
    }

    public void setActive(Boolean active) {
        IsActive = active;
    }

    public int getContentTypeId() {
        return ContentTypeId;
    }

    public void setContentTypeId(int ContentTypeId) {
        this.ContentTypeId = ContentTypeId;
    }

    public String getContentType() {
        return ContentType;
    }

    public void setContentType(String ContentType) {
        this.ContentType = ContentType;
    }

    /**
     * Returns IsLike, which may be null.
     */
    public Boolean getLike() {
        return IsLike;
    }

    /**
     * Does not touch CountLike; toggling a like needs both setters.
     */
    public void setLike(Boolean like) {
        IsLike = like;
    }

    public int getCountLike() {
        return CountLike;
    }

    public void setCountLike(int CountLike) {
        this.CountLike = CountLike;
    }

    public int getCountComment() {
        return CountComment;
    }

    public void setCountComment(int CountComment) {
        this.CountComment = CountComment;
    }

    @Override
    public String toString() {
        // Prints every field except Picture and animate; string fields and ContentParentId are
        // quoted, and comments prints through the list's own toString.
        return "Wall{" +
                "UserName='" + UserName + '\'' +
                ", ContentId='" + ContentId + '\'' +
                ", ContentParentId='" + ContentParentId + '\'' +
                ", UserId='" + UserId + '\'' +
                ", FilePath='" + FilePath + '\'' +
                ", strContent='" + strContent + '\'' +
                ", IsActive=" + IsActive +
                ", ContentTypeId=" + ContentTypeId +
                ", ContentType='" + ContentType + '\'' +
                ", IsLike=" + IsLike +
                ", CountLike=" + CountLike +
                ", CountComment=" + CountComment +
                ", comments=" + comments +
                ", type=" + type +
                ", IsChallenge=" + IsChallenge +
                ", ChallengeTitle='" + ChallengeTitle + '\'' +
                ", ChallengeDescription='" + ChallengeDescription + '\'' +
                ", ChallengePoint=" + ChallengePoint +
                ", IsParticipated=" + IsParticipated +
                ", LimitDateChallenge='" + LimitDateChallenge + '\'' +
                ", ChallengeTypeId=" + ChallengeTypeId +
                ", ChallengeId=" + ChallengeId +
                ", ContentDescription='" + ContentDescription + '\'' +
                '}';
    }

    /**
     * An int, unlike the String ContentId, so comparing the two needs a conversion.
     */
    public int getContentParentId() {
        return ContentParentId;
    }

    public void setContentParentId(int ContentParentId) {
        this.ContentParentId = ContentParentId;
    }

    public boolean isAnimate() {
        return animate;
    }

    /**
     * The only way to change animate after construction; it is not copied from any argument.
     */
    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

}
