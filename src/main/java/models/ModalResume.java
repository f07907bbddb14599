package models;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fragments.AwardFragment;

import zallarel.sura2.R;

import models.award.Award;

/**
 * This summary dialog appears after a successful redemption. It shows the user's name, photo, the
 * points spent and the points left.
 */
public class ModalResume extends DialogFragment {

    /**
     * newInstance builds the dialog in this static field, as in ModalConfirm. The dialog itself
     * reads only its own fields.
     */
    static ModalResume instance;

    TextView txtName;
    TextView txtRedimido;
    TextView txtQuedan;
    Button btnContinue;
    ImageView photoProfile;

    Context context;

    int Redimido;
    int Quedan;

    Award Award;

    /**
     * Redimido is the points spent and Quedan the points left, both computed by the caller rather
     * than taken from the server.
     */
    public static ModalResume newInstance(AwardFragment awardFragment, Award award, int Redimido, int Quedan) {
        instance = new ModalResume();
        instance.Award = award;
        instance.Quedan = Quedan;
        instance.Redimido = Redimido;
        instance.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return instance;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Recreated by the framework (rotation, process restart) without what newInstance gave it,
        // the fragment closes itself and shows no dialog.
        if (Award == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // A transparent window background leaves only the layout's own background visible. The
        // alpha of 30 below makes that about 12% opaque.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View v = inflater.inflate(R.layout.modal_resume, container, false);
        context = v.getContext();

        RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.popup_root);
        relativeLayout.getBackground().setAlpha(30);

        txtName = (TextView) v.findViewById(R.id.txtName);
        txtRedimido = (TextView) v.findViewById(R.id.txtRedimido);
        txtQuedan = (TextView) v.findViewById(R.id.txtQuedan);
        photoProfile = (ImageView) v.findViewById(R.id.photoProfile);

        // The user picture arrives as Base64 image bytes. If the bytes are not a decodable image,
        // decodeByteArray returns null and the image view stays empty. A missing picture, or one
        // that isn't Base64, keeps the layout's image.
        if (Award.getPictureUser() != null) {
            try {
                byte[] imageBytes = Base64.decode(Award.getPictureUser(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                photoProfile.setImageBitmap(bitmap);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        txtRedimido.setText("Has redimido "+Redimido+" Puntos");
        txtQuedan.setText("Te quedan "+Quedan+" Puntos");
        txtName.setText(Award.getNameUser());

        v.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }
}
