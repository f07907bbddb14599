package models.challenge;

import com.google.gson.annotations.SerializedName;

/**
 * Groups reply types; Item holds a Result flag and challenges read from ArrayChallenger.
 */
public class ChallengeResponse {

    public class Item {

        @SerializedName("Result")
        public boolean results;

        /**
         * Spelled out as java.util.List because the sibling List class shadows that simple name.
         */
        @SerializedName("ArrayChallenger")
        public java.util.List<Challenge> challenges;

    }

    public class List {

    }

}
