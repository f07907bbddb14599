/*
 * Holds one user entry for a vote list: id, title, email, picture, flags for icon, legend, voted
 * and follow, and a vote count. The constructor sets isFollow from the icon argument, after which
 * the two flags change independently through their setters. toString and log build the same text,
 * apart from log's tag; log writes it at error priority under the tag "user" and returns the same
 * object, so calls can be chained.
 */
package adapters.models;

import android.util.Log;

public  class User {
           /*MODEL SHOW LIST VOTE*/
           private String id;
           private String titulo;
           private String correo;
           private String picture;
           private boolean icon;
           private boolean isLegend;
           private int CountVotes;
           private boolean IsVoted;
           private boolean isFollow;

           /**
            * The argument order differs from the field order: picture comes before correo, t is
            * the title, isVoted comes before countVotes, and isLegend is last.
            */
           public User(String id,String picture, String correo, String t, boolean icon,boolean isVoted,int countVotes,boolean isLegend) {
               this.id=id;
               this.picture=picture;
               this.correo=correo;
               this.titulo=t;
               this.icon=icon;
               this.isLegend=isLegend;
               this.CountVotes =countVotes;
               this.IsVoted =isVoted;
                   // isFollow starts equal to icon; a later setIcon does not change it.
                   this.isFollow=icon;
           }

           public int getCountVotes() {
               return CountVotes;
           }

           public void setCountVotes(int countVotes) {
               CountVotes = countVotes;
           }

           public boolean isVoted() {
               return IsVoted;
           }

           public void setVoted(boolean voted) {
               IsVoted = voted;
           }



           public boolean isFollow() {
               return isFollow;
           }

           public void setFollow(boolean follow) {
               isFollow = follow;
           }

           public boolean isLegend() {
               return isLegend;
           }

           public void setLegend(boolean legend) {
               isLegend = legend;
           }

           public String getId() {
               return id;
           }

           public void setId(String id) {
           }

           public String getPicture() {
               return picture;
           }

           public void setPicture(String picture) {
               this.picture = picture;
           }

           public String getCorreo() {
               return correo;
           }

           public void setCorreo(String correo) {
               this.correo = correo;
           }

           public boolean isIcon() {
               return icon;
           }

           public void setIcon(boolean icon) {
               this.icon = icon;
           }

           public String getTitulo() {
               return titulo;
           }

           public void setTitulo(String titulo) {
               this.titulo = titulo;
           }


    /**
     * The picture field is left out of this text.
     */
    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", titulo='" + titulo + '\'' +
                ", correo='" + correo + '\'' +
                ", icon=" + icon +
                ", CountVotes=" + CountVotes +
                ", IsVoted=" + IsVoted +
                ", isFollow=" + isFollow +
                ", isLegend=" + isLegend +
                '}';
    }
    /**
     * Log.e writes at error priority whatever the values are, and returning this allows calls like
     * user.log().getId().
     */
    public User log() {

    Log.e("user","User{" +
           "id='" + id + '\'' +
           ", titulo='" + titulo + '\'' +
           ", correo='" + correo + '\'' +
           ", icon=" + icon +
           ", CountVotes=" + CountVotes +
           ", IsVoted=" + IsVoted +
           ", isFollow=" + isFollow +
           ", isLegend=" + isLegend +
           '}');


        return this;
    }
}
