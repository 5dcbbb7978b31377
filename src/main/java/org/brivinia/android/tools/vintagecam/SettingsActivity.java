/*
 * Builds a full-screen settings screen in which each row shows a stored camera preference and lets
 * the user change it. Most rows are on/off toggles: each reads a flag through Constants, shows the
 * settings_on or settings_off image, and on click writes the negated flag back. The timer, flash,
 * focus and ISO rows open single-choice dialogs instead. Flash, focus and ISO options come from
 * StringProperty lists in Storage, which are rewritten when a choice is made. The alternative
 * shutter row uses a popup that captures one hardware key through the fields popup, recordNextKey
 * and lastSelectedKey. Rows whose feature the device or environment does not offer are hidden.
 */
package org.brivinia.android.tools.vintagecam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.brivinia.android.tools.vintagecam.compability.EnvironmentChecker;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.model.StringProperty;
import org.brivinia.android.tools.vintagecam.model.exif.ExifInterfaceVersioned;
import org.brivinia.android.tools.vintagecam.payed.R;

public class SettingsActivity extends Activity {
    /**
     * Tag passed to Constants.log when the flash modes are listed in setupFlash.
     */
    public static final String LOG_TAG = "SETTINGS";

    /**
     * Most recent shutter-key dialog. It is replaced on each showSetShutterKeyPopup call, and its
     * button callbacks dismiss whichever dialog this field holds at that moment.
     */
    private Dialog popup;
    /**
     * True while the popup waits for a key. The key listener rejects every key while this is
     * false. It is set true when the popup opens and by retry, and false once a key is captured or
     * the user presses use or cancel.
     */
    private boolean recordNextKey = false;
    /**
     * Key code captured in the popup. Integer.MIN_VALUE is the sentinel for no capture, and the
     * use button only stores a value other than this.
     */
    private int lastSelectedKey = Integer.MIN_VALUE;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is added, so this call has to stay
        // ahead of setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Every findViewById below and in the setup methods depends on this layout, so all setup
        // has to run after it.
        setContentView(R.layout.settings);

        // -------------------------------------------------------------------------------
        // setup GUI elements and its callbacks for sound setting
        boolean soundSetting = Constants.isSound(this);
        // The initial image comes from the stored value, so the row matches the preference when
        // the screen opens.
        final ImageView sound = (ImageView)findViewById(R.id.settings_sound_state);
        if ( soundSetting ) {
            sound.setImageResource( R.drawable.settings_on );
        } else {
            sound.setImageResource( R.drawable.settings_off );
        }

        sound.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // The stored value is read again on each click instead of using soundSetting,
                // which was captured once in onCreate, so repeated clicks keep alternating.
                boolean soundState = Constants.isSound(v.getContext());
                Constants.setSound(v.getContext(), !soundState);
                // The local copy is inverted to match what was just written. For example, stored
                // true is written as false, the local value becomes false, and the off image is
                // shown.
                if ( soundState == true ) {
                    soundState = false;
                }else {
                    soundState = true;
                }
                if ( soundState ) {
                    sound.setImageResource( R.drawable.settings_on );
                } else {
                    sound.setImageResource( R.drawable.settings_off );
                }
            }
        });

        // -------------------------------------------------------------------------------
        // setup GUI elements and its callbacks for resolution setting
        boolean highRes = Constants.isResolutionHigh(this);
        // Resolution row, using the same toggle pattern as sound but backed by the high-resolution
        // flag.
        final ImageView highResImg = (ImageView)findViewById(R.id.settings_resolution_state);
        if ( highRes ) {
            highResImg.setImageResource( R.drawable.settings_on );
        } else {
            highResImg.setImageResource( R.drawable.settings_off );
        }

        highResImg.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // The flag is re-read on every click so that each press toggles relative to the
                // current stored state.
                boolean highRes = Constants.isResolutionHigh(v.getContext());
                Constants.setResolutionHigh(v.getContext(), !highRes);
                if ( highRes == true) {
                    highRes = false;
                }else {
                    highRes = true;
                }
                if ( highRes ) {
                    highResImg.setImageResource( R.drawable.settings_on );
                } else {
                    highResImg.setImageResource( R.drawable.settings_off );
                }
            }
        });

        // Each setup method wires its own views. setupShutterKeySettings is also called again from
        // the popup buttons to refresh its row.
        setupSelfTimer();
        setupFlash();
        setupFocus();
        setupIso();
        setupLocation();
        setupHelp();
        setupNative();
        setupMemdecode();
        setupBorder();
        setupDefaultRes();
        setupStorageLocation();
        setupSizeLimit();
        setupShutterKeySettings();
        setupSocialLogout();
        setupKeepOriginal();
    }

    /**
     * The location toggle is wired only when ExifInterfaceVersioned.isExif() reports support.
     * Otherwise only the header and explanation views are hidden.
     */
    private void setupLocation () {
        if ( ExifInterfaceVersioned.isExif() ) {
            boolean locationSetting = Constants.isStoreLocation(this);
            final ImageView location = (ImageView)findViewById(R.id.settings_location_state);
            if ( locationSetting ) {
                location.setImageResource( R.drawable.settings_on );
            } else {
                location.setImageResource( R.drawable.settings_off );
            }

            location.setOnClickListener(new ImageView.OnClickListener() {
                public void onClick(View v) {
                    // The stored value before the click decides the write and, once inverted, the
                    // image. Stored false becomes true and shows the on image.
                    boolean locationSetting = Constants.isStoreLocation(v.getContext());
                    Constants.setStoreLocation(v.getContext(), !locationSetting);
                    if ( locationSetting == true ) {
                        locationSetting = false;
                    }else {
                        locationSetting = true;
                    }
                    if ( locationSetting ) {
                        location.setImageResource( R.drawable.settings_on );
                    } else {
                        location.setImageResource( R.drawable.settings_off );
                    }
                }
            });

        }else {
            // Without EXIF support the row's text is removed from the layout, with GONE so that it
            // takes no space.
            findViewById(R.id.settings_location_header).setVisibility(View.GONE);
            findViewById(R.id.settings_location_explanation).setVisibility(View.GONE);
        }
    }

    private void setupHelp () {
        // The initial read uses the application context, while the click handler uses the view's
        // context. Both reach the same stored preference through Constants.
        boolean showHelp = Constants.isShowHelpOverlay(getApplicationContext());
        final ImageView helpToggle = (ImageView)findViewById(R.id.settings_help_state);
        if ( showHelp ) {
            helpToggle.setImageResource( R.drawable.settings_on );
        } else {
            helpToggle.setImageResource( R.drawable.settings_off );
        }

        helpToggle.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // The help overlay flag is toggled with the same re-read, write and invert
                // sequence as the other rows.
                boolean showHelp = Constants.isShowHelpOverlay(v.getContext());
                Constants.setShowHelpOverlay(v.getContext(), !showHelp);
                if ( showHelp == true ) {
                    showHelp = false;
                }else {
                    showHelp = true;
                }
                if ( showHelp ) {
                    helpToggle.setImageResource( R.drawable.settings_on );
                } else {
                    helpToggle.setImageResource( R.drawable.settings_off );
                }
            }
        });
    }

    /**
     * This row has no on/off state. A click always clears the stored access through logoutOfSocial
     * and then shows a long toast.
     */
    private void setupSocialLogout () {
        final ImageView logout = (ImageView)findViewById(R.id.settings_social_logout_state);
        logout.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                logoutOfSocial();
            	// The toast is shown whatever the clear did, since logoutOfSocial returns nothing.
            	Toast.makeText(v.getContext(), v.getResources().getString(R.string.settings_social_logout_succes), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupNative () {
        // Native acceleration toggle. Its initial image mirrors the stored flag.
        boolean nativeAcceleration = Constants.isNativeAcceleration(getApplicationContext());
        final ImageView nativeToggle = (ImageView)findViewById(R.id.settings_native_state);
        if ( nativeAcceleration ) {
            nativeToggle.setImageResource( R.drawable.settings_on );
        } else {
            nativeToggle.setImageResource( R.drawable.settings_off );
        }

        nativeToggle.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // Each click flips the stored flag and updates the image from the inverted
                // pre-click value.
                boolean nativeAcceleration = Constants.isNativeAcceleration(v.getContext());
                Constants.setNativeAcceleration(v.getContext(), !nativeAcceleration);
                if ( nativeAcceleration == true ) {
                    nativeAcceleration = false;
                }else {
                    nativeAcceleration = true;
                }
                if ( nativeAcceleration ) {
                    nativeToggle.setImageResource( R.drawable.settings_on );
                } else {
                    nativeToggle.setImageResource( R.drawable.settings_off );
                }
            }
        });
    }

    private void setupSizeLimit () {
        // Size limit toggle, bound to the settings_resolution_limit_state view.
        boolean sizeLimit = Constants.isSizeLimit(getApplicationContext());
        final ImageView sizeLimitToggle = (ImageView)findViewById(R.id.settings_resolution_limit_state);
        if ( sizeLimit ) {
            sizeLimitToggle.setImageResource( R.drawable.settings_on );
        } else {
            sizeLimitToggle.setImageResource( R.drawable.settings_off );
        }

        sizeLimitToggle.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // The stored flag is read per click, so the image always reflects the value just
                // written.
                boolean sizeLimit = Constants.isSizeLimit(v.getContext());
                Constants.setSizeLimit(v.getContext(), !sizeLimit);
                if ( sizeLimit == true ) {
                    sizeLimit = false;
                }else {
                    sizeLimit = true;
                }
                if ( sizeLimit ) {
                    sizeLimitToggle.setImageResource( R.drawable.settings_on );
                } else {
                    sizeLimitToggle.setImageResource( R.drawable.settings_off );
                }
            }
        });
    }

    private void setupMemdecode () {
        // Memory decoder toggle for high-resolution images, using the same pattern.
        boolean memDecoder = Constants.isUseMemoryDecoderForHighres(getApplicationContext());
        final ImageView memDecoderToggle = (ImageView)findViewById(R.id.settings_memdecode_state);
        if ( memDecoder ) {
            memDecoderToggle.setImageResource( R.drawable.settings_on );
        } else {
            memDecoderToggle.setImageResource( R.drawable.settings_off );
        }

        memDecoderToggle.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // The flag read here is written back negated, and the local copy is then inverted
                // to pick the image.
                boolean memDecoder = Constants.isUseMemoryDecoderForHighres(v.getContext());
                Constants.setUseMemoryDecoderForHighres(v.getContext(), !memDecoder);
                if ( memDecoder == true ) {
                    memDecoder = false;
                }else {
                    memDecoder = true;
                }
                if ( memDecoder ) {
                    memDecoderToggle.setImageResource( R.drawable.settings_on );
                } else {
                    memDecoderToggle.setImageResource( R.drawable.settings_off );
                }
            }
        });
    }

    private void setupBorder () {
        // Border drawing toggle. setting holds the stored flag at screen creation only.
        boolean setting = Constants.isDrawBorder(getApplicationContext());
        final ImageView borderToggle = (ImageView)findViewById(R.id.settings_border_state);
        if ( setting ) {
            borderToggle.setImageResource( R.drawable.settings_on );
        } else {
            borderToggle.setImageResource( R.drawable.settings_off );
        }

        borderToggle.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // The inner setting shadows the outer one and is read fresh on each click.
                boolean setting = Constants.isDrawBorder(v.getContext());
                Constants.setDrawBorder(v.getContext(), !setting);
                if ( setting == true ) {
                    setting = false;
                }else {
                    setting = true;
                }
                if ( setting ) {
                    borderToggle.setImageResource( R.drawable.settings_on );
                } else {
                    borderToggle.setImageResource( R.drawable.settings_off );
                }
            }
        });
    }

    private void setupDefaultRes () {
        // Toggle for fixing the default resolution.
        boolean setting = Constants.isFixToDefaultRes(getApplicationContext());
        final ImageView defaultResToggle = (ImageView)findViewById(R.id.settings_default_res_state);
        if ( setting ) {
            defaultResToggle.setImageResource( R.drawable.settings_on );
        } else {
            defaultResToggle.setImageResource( R.drawable.settings_off );
        }

        defaultResToggle.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // Clicking writes the negated stored value. For example, stored false becomes true
                // and shows the on image.
                boolean setting = Constants.isFixToDefaultRes(v.getContext());
                Constants.setFixToDefaultRes(v.getContext(), !setting);
                if ( setting == true ) {
                    setting = false;
                }else {
                    setting = true;
                }
                if ( setting ) {
                    defaultResToggle.setImageResource( R.drawable.settings_on );
                } else {
                    defaultResToggle.setImageResource( R.drawable.settings_off );
                }
            }
        });
    }

    private void setupKeepOriginal () {
        // Keep-original toggle, following the same read, write and invert sequence.
        boolean setting = Constants.isKeepOriginal(getApplicationContext());
        final ImageView keepOriginalToggle = (ImageView)findViewById(R.id.settings_original_state);
        if ( setting ) {
            keepOriginalToggle.setImageResource( R.drawable.settings_on );
        } else {
            keepOriginalToggle.setImageResource( R.drawable.settings_off );
        }

        keepOriginalToggle.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // The pre-click value is negated for the write, and the same inversion chooses the
                // image.
                boolean setting = Constants.isKeepOriginal(v.getContext());
                Constants.setKeepOriginal(v.getContext(), !setting);
                if ( setting == true ) {
                    setting = false;
                }else {
                    setting = true;
                }
                if ( setting ) {
                    keepOriginalToggle.setImageResource( R.drawable.settings_on );
                } else {
                    keepOriginalToggle.setImageResource( R.drawable.settings_off );
                }
            }
        });
    }

    private void setupStorageLocation () {
        // The checker decides whether the default picture folder row is offered at all.
        EnvironmentChecker checker =
            EnvironmentChecker.getCorrectEnvironmentChecker(getApplicationContext());
        // When the folder is usable the toggle is wired and the second explanation shows the
        // current root path. Otherwise all three folder views are hidden.
        if ( checker.canStoreIntoDefaultPictureFolder() ) {
            boolean setting = Constants.isUseDefaultCameraFolder(getApplicationContext());
            final ImageView location = (ImageView)findViewById(R.id.settings_sd_folder);
            if ( setting ) {
                location.setImageResource( R.drawable.settings_on );
            } else {
                location.setImageResource( R.drawable.settings_off );
            }

            location.setOnClickListener(new ImageView.OnClickListener() {
                public void onClick(View v) {
                    // This toggles whether the default camera folder is used, with the same read,
                    // write and invert sequence as the other rows.
                    boolean setting = Constants.isUseDefaultCameraFolder(v.getContext());
                    Constants.setUseDefaultCameraFolder(v.getContext(), !setting);
                    if ( setting == true ) {
                        setting = false;
                    }else {
                        setting = true;
                    }
                    if ( setting ) {
                        location.setImageResource( R.drawable.settings_on );
                    } else {
                        location.setImageResource( R.drawable.settings_off );
                    }
                    // update explanation text
                    EnvironmentChecker checker =
                        EnvironmentChecker.getCorrectEnvironmentChecker(v.getContext());
                    // The checker is fetched after the new value is stored, so the path shown is
                    // read under the changed setting.
                    TextView tv = (TextView)findViewById(R.id.settings_sd_folder_explanation_2);
                    String rootPath =
                        (checker.getRetroCameraRoot() != null) ? checker.getRetroCameraRoot().getPath() : "unknown";
                    // String.replace swaps the literal "{0}" text for the path. If
                    // getRetroCameraRoot returns null, "unknown" is shown.
                    tv.setText(getString(R.string.settings_sd_folder_text_2).replace("{0}", rootPath));
                }
            });
            // change explanation text to show the proper path
            TextView tv = (TextView)findViewById(R.id.settings_sd_folder_explanation_2);
            // This is the same substitution as in the click handler, so the text is correct before
            // any click.
            String s = (checker.getRetroCameraRoot() != null) ?
                    checker.getRetroCameraRoot().getPath() : "unknown";
            tv.setText(getString(R.string.settings_sd_folder_text_2).replace("{0}", s));
        }else {
            findViewById(R.id.settings_sd_folder_header).setVisibility(View.GONE);
            findViewById(R.id.settings_sd_folder_explanation).setVisibility(View.GONE);
            findViewById(R.id.settings_sd_folder_explanation_2).setVisibility(View.GONE);
        }
    }

    private void setupSelfTimer () {
        // A stored timer value of -1 is shown as "off". Any other value is shown as seconds, so 10
        // becomes "10s".
        final TextView curState = (TextView)findViewById(R.id.settings_timer_state);
        final int curTimer = Constants.getTimerValue(this);
        if ( curTimer == -1 ) {
            curState.setText("off");
        }else {
            curState.setText( "" + curTimer + "s");
        }

        final ImageView modify = (ImageView)findViewById(R.id.settings_timer_state_modify_button);
        // Dialog indices map to stored values in order: 0 to -1, 1 to 5, 2 to 10 and 3 to 20.
        final String[] options = {"off", "5s", "10s", "20s"};
        modify.setOnClickListener(new ImageView.OnClickListener(){
            public void onClick(View v) {
                // create the dialog, from which the user can pick a new property for this mode
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.settings_timer_modes_label);
                // Passing -1 as the checked item means no entry is preselected, so the current
                // timer value is not highlighted in the dialog.
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // For example, choosing item 2 stores 10 and the label becomes "10s". An
                        // index outside 0 to 3 would store nothing.
                        if ( item == 0 ) {
                            Constants.setTimerValue( v.getContext(), -1 );
                        }else if ( item == 1 ) {
                            Constants.setTimerValue( v.getContext(), 5 );
                        }else if ( item == 2 ) {
                            Constants.setTimerValue( v.getContext(), 10 );
                        }else if ( item == 3 ) {
                            Constants.setTimerValue( v.getContext(), 20 );
                        }
                        // The label is rebuilt from the value read back from Constants, not from
                        // the chosen index.
                        int curTimer = Constants.getTimerValue(v.getContext());
                        if ( curTimer == -1 ) {
                            curState.setText("off");
                        }else {
                            curState.setText( "" + curTimer + "s" );
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void setupFlash() {
        // The list stored under "flash-modes" is both the dialog's options and the record of which
        // one is selected.
        Vector<StringProperty> flashStates =
            Storage.getInstance(getApplicationContext()).getStringProperties("flash-modes", false);
        // A null or empty list hides the flash header and explanation, and the method returns
        // before any listener is set.
        if (flashStates == null || flashStates.size() <= 0) {
            // hide flash header, if no flash modes are returned
            findViewById(R.id.settings_flash_header).setVisibility(View.GONE);
            findViewById(R.id.settigns_flash_explanation).setVisibility(View.GONE);
            return;
        }

        // This final alias lets the dialog callbacks reach and mutate the same vector.
        final Vector<StringProperty> finFlashStates = flashStates;
        // get current selected flash mode and write its name on the GUI
        final TextView curState = (TextView)findViewById(R.id.settings_flash_state);
        // If several entries are marked selected, the last one sets the label. If none is marked,
        // the label keeps its layout text.
        for (StringProperty sp : flashStates) {
            if ( sp.selected ) {
                curState.setText(sp.value);
            }
            Constants.log( LOG_TAG, "got property: " + sp.value );
        }

        // setup modify button callback
        ImageView modify = (ImageView)findViewById(R.id.settings_flash_state_modify_button);
        // Options are built in vector order, so a dialog index equals the vector index used in the
        // callback.
        final String[] options = new String[flashStates.size()];
        for ( int i = 0; i < options.length; ++i) {
            options[i] = finFlashStates.elementAt(i).value;
        }
        modify.setOnClickListener(new ImageView.OnClickListener(){
            public void onClick(View v) {
                // create the dialog, from which the user can pick a new property for this mode
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.settings_flash_modes_label);
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The stored flash list is cleared and then rebuilt from the in-memory
                        // vector, with only the chosen entry marked selected. For example, with
                        // three modes and item 1 chosen, entries 0 and 2 become false and entry 1
                        // becomes true.
                        Storage.getInstance(v.getContext()).removeAllStringProperties("flash-modes");
                        for ( int i = 0; i < finFlashStates.size(); ++i ) {
                            if ( i == item ) {
                                // The vector itself is mutated, so later openings of the dialog
                                // and later writes start from this choice.
                                finFlashStates.elementAt(i).selected = true;
                                curState.setText(finFlashStates.elementAt(i).value);
                            }else {
                                finFlashStates.elementAt(i).selected = false;
                            }
                            // Every entry is written back, including the unselected ones, so the
                            // stored list keeps all modes.
                            Storage.getInstance(v.getContext()).addStringProperty(finFlashStates.elementAt(i));
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void setupFocus() {
        // Focus modes follow the flash pattern, keyed by "focus-modes".
        Vector<StringProperty> states =
            Storage.getInstance(getApplicationContext()).getStringProperties("focus-modes", false);
        // A null or empty list hides the focus header and explanation and leaves the modify button
        // without a listener.
        if (states == null || states.size() <= 0) {
            // hide header, if no modes are returned
            findViewById(R.id.settings_focus_header).setVisibility(View.GONE);
            findViewById(R.id.settigns_focus_explanation).setVisibility(View.GONE);
            return;
        }

        final Vector<StringProperty> finStates = states;
        // get current selected mode and write its name on the GUI
        final TextView curState = (TextView)findViewById(R.id.settings_focus_state);
        // The label shows the last entry marked selected.
        for (StringProperty sp : states) {
            if ( sp.selected ) {
                curState.setText(sp.value);
            }
        }

        // setup modify button callback
        final ImageView modify = (ImageView)findViewById(R.id.settings_focus_state_modify_button);
        // The dialog's labels come from the vector in order, so the item index maps directly to
        // the vector.
        final String[] options = new String[states.size()];
        for ( int i = 0; i < options.length; ++i) {
            options[i] = finStates.elementAt(i).value;
        }
        modify.setOnClickListener(new ImageView.OnClickListener(){
            public void onClick(View v) {
                // create the dialog, from which the user can pick a new property for this mode
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.settings_focus_modes_label);
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Clearing first and then re-adding each entry leaves exactly the chosen
                        // focus mode marked selected in storage.
                        Storage.getInstance(v.getContext()).removeAllStringProperties("focus-modes");
                        for ( int i = 0; i < finStates.size(); ++i ) {
                            if ( i == item ) {
                                finStates.elementAt(i).selected = true;
                                curState.setText(finStates.elementAt(i).value);
                            }else {
                                finStates.elementAt(i).selected = false;
                            }
                            Storage.getInstance(v.getContext()).addStringProperty(finStates.elementAt(i));
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void setupIso() {
        // ISO modes follow the flash pattern, keyed by "iso-modes".
        Vector<StringProperty> states =
            Storage.getInstance(getApplicationContext()).getStringProperties("iso-modes", false);
        // A null or empty list hides the ISO header and explanation views.
        if (states == null || states.size() <= 0) {
            // hide header, if no modes are returned
            findViewById(R.id.settings_iso_header).setVisibility(View.GONE);
            findViewById(R.id.settigns_iso_explanation).setVisibility(View.GONE);
            return;
        }

        final Vector<StringProperty> finStates = states;
        // get current selected mode and write its name on the GUI
        final TextView curState = (TextView)findViewById(R.id.settings_iso_state);
        // The current ISO label is taken from the last selected entry.
        for (StringProperty sp : states) {
            if ( sp.selected ) {
                curState.setText(sp.value);
            }
        }

        // setup modify button callback
        final ImageView modify = (ImageView)findViewById(R.id.settings_iso_state_modify_button);
        // Option strings are taken in vector order, so index i in the dialog is element i.
        final String[] options = new String[states.size()];
        for ( int i = 0; i < options.length; ++i) {
            options[i] = finStates.elementAt(i).value;
        }
        modify.setOnClickListener(new ImageView.OnClickListener(){
            public void onClick(View v) {
                // create the dialog, from which the user can pick a new property for this mode
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.settings_iso_modes_label);
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The stored ISO list is rebuilt with the chosen index as the only
                        // selected entry.
                        Storage.getInstance(v.getContext()).removeAllStringProperties("iso-modes");
                        for ( int i = 0; i < finStates.size(); ++i ) {
                            if ( i == item ) {
                                finStates.elementAt(i).selected = true;
                                curState.setText(finStates.elementAt(i).value);
                            }else {
                                finStates.elementAt(i).selected = false;
                            }
                            Storage.getInstance(v.getContext()).addStringProperty(finStates.elementAt(i));
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void showSetShutterKeyPopup () {
        // The popup's content is inflated without a parent, and its views are looked up on the
        // dialog after setContentView.
        View view = getLayoutInflater().inflate(R.layout.choose_shutter_key_popup, null);
        popup = new Dialog(this);
        // No-title is requested before setContentView, because the feature has to be requested
        // before content is added.
        popup.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(view);
        // set callbacks
        final TextView explanation =
            (TextView)popup.findViewById(R.id.settings_popup_explanation);
        Button cancel =
            ((Button)popup.findViewById(R.id.settings_shutter_pupup_cancel_button));
        // Cancel stops capturing and keeps the stored key. It then rebuilds the row from storage
        // and closes the popup.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordNextKey = false;
                setupShutterKeySettings();
                popup.dismiss();
            }
        });
        final Button use =
            (Button)popup.findViewById(R.id.settings_shutter_pupup_use_button);
        // Use stores the captured key only if one was recorded. The row is then refreshed so its
        // image and modify button match storage.
        use.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordNextKey = false;
                if ( lastSelectedKey != Integer.MIN_VALUE ) {
                    Constants.setShutterKey(v.getContext(), lastSelectedKey);
                }
                setupShutterKeySettings();
                popup.dismiss();
            }
        });
        final Button retry =
            (Button)popup.findViewById(R.id.settings_shutter_pupup_retry_button);
        // Retry discards the captured key and re-enables capture. It hides use and retry and shows
        // the explanation again until the next key arrives.
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordNextKey = true;
                lastSelectedKey = Integer.MIN_VALUE;
                use.setVisibility(View.GONE);
                retry.setVisibility(View.GONE);
                explanation.setVisibility(View.VISIBLE);
            }
        });
        // Both buttons start hidden and appear only after a key has been captured by the listener.
        use.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        // set key listener
        popup.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A key is rejected when capture is off or the key is back or menu. Returning
                // false leaves the event to the dialog's normal handling, so back still closes it.
                if ( !(recordNextKey == true &&
                        event.getKeyCode() != KeyEvent.KEYCODE_BACK &&
                        event.getKeyCode() != KeyEvent.KEYCODE_MENU) ) {
                    Toast.makeText(popup.getContext(),
                                   popup.getContext().getString(R.string.settings_popup_invalid_key_text),
                                   Toast.LENGTH_LONG);
                    return false;
                }

                // Once recorded, the key code is copied from the event, which carries the same
                // code as the keyCode argument.
                lastSelectedKey = event.getKeyCode();
                // directional keys are stored as the center key
                if ( lastSelectedKey == KeyEvent.KEYCODE_DPAD_DOWN ||
                     lastSelectedKey == KeyEvent.KEYCODE_DPAD_UP ||
                     lastSelectedKey == KeyEvent.KEYCODE_DPAD_LEFT ||
                     lastSelectedKey == KeyEvent.KEYCODE_DPAD_RIGHT ) {
                    // For example, pressing DPAD_LEFT records KEYCODE_DPAD_CENTER.
                    lastSelectedKey = KeyEvent.KEYCODE_DPAD_CENTER;
                }
                // Capture stops after the first accepted event, so the release of the same key, or
                // any later key, falls into the rejection branch.
                recordNextKey = false;
                use.setVisibility(View.VISIBLE);
                retry.setVisibility(View.VISIBLE);
                explanation.setVisibility(View.GONE);
                // Returning true consumes the captured key so the dialog does not act on it.
                return true;
            }

        });
        // Capture is enabled just before the popup is shown, so the first key pressed in it is the
        // one recorded.
        recordNextKey = true;
        popup.show();
    }

    private void setupShutterKeySettings () {
        // Integer.MIN_VALUE in storage means no alternative shutter key is set. In that case the
        // modify button is hidden and the off image is shown.
        final int altShutter = Constants.getShutterKey(this);
        final ImageView modify = (ImageView)findViewById(R.id.settings_shutter_state_modify_button);
        // The listener is re-attached each time this method runs, and the popup buttons call it
        // again after they finish.
        modify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSetShutterKeyPopup();
            }
        });
        if ( altShutter == Integer.MIN_VALUE ) {
            modify.setVisibility(View.GONE);
        }else {
            modify.setVisibility(View.VISIBLE);
        }

        final ImageView shutter = (ImageView)findViewById(R.id.settings_shutter_state);
        if ( altShutter != Integer.MIN_VALUE ) {
            shutter.setImageResource( R.drawable.settings_on );
        } else {
            shutter.setImageResource( R.drawable.settings_off );
        }

        // Clicking when a key is set clears it to the sentinel. When no key is set it opens the
        // capture popup, which stores a key only through use.
        shutter.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                int altShutter = Constants.getShutterKey(v.getContext());
                if ( altShutter != Integer.MIN_VALUE ) {
                    // Storing Integer.MIN_VALUE turns the feature off, and the modify button is
                    // hidden because there is no key to change.
                    Constants.setShutterKey(v.getContext(), Integer.MIN_VALUE);
                    shutter.setImageResource( R.drawable.settings_off );
                    modify.setVisibility(View.GONE);
                }else {
                    showSetShutterKeyPopup();
                }
            }
        });
    }

    /**
     * Logging out only clears the stored Twitter access held by Constants, using the application
     * context.
     */
    private void logoutOfSocial () {
        Constants.clearTwitterAccess(getApplicationContext());
    }
}
