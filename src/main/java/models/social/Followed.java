package models.social;

import com.google.gson.annotations.SerializedName;

/**
 * Manage objects (gson): one user of a social list (element of SocialResponse "UserArray").
 * follow is "IsFollow"; legend (not in the JSON) marks rows that cannot be followed: the pinned
 * "Leyendas del Servicio" row and the signed-in user's own row. imagen is Base64 or the literal
 * "leyendas_del_servicio.png".
 */
public class Followed {

    @SerializedName("UserId")
    private int userId;

    @SerializedName("Picture")
    private String imagen;

    @SerializedName("Email")
    private String correo;

    @SerializedName("Name")
    private String titulo;

    @SerializedName("IsFollow")
    private boolean follow;

    private boolean legend;

    public Followed(int userId, String imagen, String correo, String titulo, boolean follow, boolean isLegend) {
        this.userId = userId;
        this.imagen = imagen;
        this.correo = correo;
        this.titulo = titulo;
        this.follow = follow;
        this.legend = isLegend;
    }

    public int getUserId() {
        return userId;
    }

    public String getImagen() {
        return imagen;
    }

    public String getCorreo() {
        return correo;
    }

    public String getTitulo() {
        return titulo;
    }

    public boolean isFollow() {
        return follow;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    public boolean isLegend() {
        return legend;
    }

}
