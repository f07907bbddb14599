/*
 * Groups two request bodies that both send a UserId and a ContentId.
 */
package models.challenge;

import com.google.gson.annotations.SerializedName;

/**
 * Manage: request elements of challenges
 */

public class ChallengeRequest {

    /**
     * Built with both ids through its constructor.
     */
    public static class Item {

        @SerializedName("UserId")
        public int user;

        @SerializedName("ContentId")
        public int content;

        public Item(int user, int content) {
            this.user = user;
            this.content = content;
        }

    }

    /**
     * Same two keys but only a default constructor. Inside ChallengeRequest, the simple name List
     * means this class, not java.util.List.
     */
    public static class List {

        @SerializedName("UserId")
        public int user;

        @SerializedName("ContentId")
        public int content;

    }

}
