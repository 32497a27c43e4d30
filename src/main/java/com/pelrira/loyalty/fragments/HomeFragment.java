/*
 * Home tab with six tiles that each start another screen. Pets, loyalty cards, referral points and
 * reminders pass the current user as the "USER" extra; the portal and FAQ tiles pass only a page
 * index under "WHAT_TO_DISPLAY". Reminders open only when both calendar permissions are granted;
 * otherwise a dialog offers to ask for them again or to open the app's settings. Each time the tab
 * resumes, the user is reloaded from the local store and handed back to the host activity.
 */
package com.pelrira.loyalty.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.activities.LoyaltyCardActivity;
import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.activities.PetListActivity;
import com.pelrira.loyalty.activities.RefPointsDetailsActivity;
import com.pelrira.loyalty.activities.ReminderListActivity;
import com.pelrira.loyalty.activities.WebActivity;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.models.UserModel;

public class HomeFragment extends Fragment {
    private ConstraintLayout petsButton, loyaltyCardsButton, referralPointsButton, remindersButton, portalButton, faqButton;
    /**
     * Taken from the host activity on view creation and replaced on every resume with the stored
     * copy.
     */
    private UserEntry user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // Requires the host to be a LoyaltyTabActivity; onResume relies on this user already being
        // set when it runs after view creation.
        user = ((LoyaltyTabActivity) getActivity()).getCurrentUser();
        petsButton = root.findViewById(R.id.homeButton1);
        petsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PetListActivity.class);
                // Each of the user tiles sends the user as it stands when the tile is clicked,
                // which is the copy reloaded at the last resume.
                intent.putExtra("USER", user);
                getActivity().startActivity(intent);

            }
        });
        loyaltyCardsButton = root.findViewById(R.id.homeButton2);
        loyaltyCardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), LoyaltyCardActivity.class);
                intent.putExtra("USER", user);
                getActivity().startActivity(intent);

            }
        });
        referralPointsButton = root.findViewById(R.id.homeButton3);
        referralPointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RefPointsDetailsActivity.class);
                intent.putExtra("USER", user);
                getActivity().startActivity(intent);

            }
        });
        remindersButton = root.findViewById(R.id.homeButton4);
        remindersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A permission check returns either granted or denied, so != PERMISSION_DENIED
                // means granted. Both write and read calendar access must be granted for the
                // reminder list to open.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_DENIED) {
                    Intent intent = new Intent(getContext(), ReminderListActivity.class);
                    intent.putExtra("USER", user);
                    getActivity().startActivity(intent);
                } else {
                    new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(getContext().getString(R.string.error_msg_title))
                            .setMessage("You must allow the app to access the calendars to use the reminders. Do you want to do it now ?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The system gives a rationale only for permissions it can
                                    // still ask for. When it does for both, the activity's own
                                    // request runs again. Otherwise, for example after the user
                                    // chose not to be asked again, the app's settings page opens
                                    // so access can be granted there.
                                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR) && shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)) {
                                        ((LoyaltyTabActivity) getActivity()).checkPermissions();
                                    } else {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), "HomeFragment");
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
        portalButton = root.findViewById(R.id.homeButton5);
        portalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("WHAT_TO_DISPLAY", 0);  // position dans la liste de la page à afficher
                getActivity().startActivity(intent);

            }
        });
        faqButton = root.findViewById(R.id.homeButton6);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                // Index 1 selects the second page of the same list the portal tile indexes with 0.
                intent.putExtra("WHAT_TO_DISPLAY", 1);
                getActivity().startActivity(intent);

            }
        });

        return root;
    }

    @Override
    /* on remplace l'utilisateur par celui de la DB */
    public void onResume() {
        // The decoded password is held before the reload and put back onto the stored entry, so
        // the in-memory value survives the swap. The reloaded user is then given to the activity,
        // so its current user matches this one, and this happens before super.onResume().
        String decodedPassword = user.decoded_password;
        user = UserModel.getLocalUserFromId(user.user_id);
        user.decoded_password = decodedPassword;
        ((LoyaltyTabActivity) getActivity()).setUser(user);
        super.onResume();
    }
}
