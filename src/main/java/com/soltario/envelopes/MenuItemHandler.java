/*
 * Maps a menu item's id to an action on the activity given at construction. The actions include
 * starting activities, with or without a request code, showing dialogs by numeric id, starting
 * SyncService, method tracing, or sharing a download link. A handled id returns true, except id
 * 10, which returns the result of onSearchRequested. Any other id returns false, so the caller can
 * handle it instead. helpPage should be set before id 5 is handled.
 */
package com.soltario.envelopes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Debug;
import android.os.Environment;
import android.view.MenuItem;

import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.WebsiteLoginUtil;

import java.io.File;

public class MenuItemHandler {
    /**
     * Sent as the "helpPage" extra for id 5; it stays 0 if never assigned.
     */
    public int helpPage;
    public final Activity activity;

    public MenuItemHandler( Activity activity ) {
        this.activity = activity;
    }

    public final boolean handleMenuItem( MenuItem item ) {
        switch (item.getItemId()) {
            case 9999:
                // Id 9999 throws an EEBARuntimeException instead of returning.
                throw new EEBARuntimeException( "MENU_DEBUG_KABOOM" );

            case 1001:
                // Tracing writes under a directory named "eeba" in external storage; id 1002 stops
                // it.
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File( sdCard, "eeba" );
                Debug.startMethodTracing( dir.getAbsolutePath() );
                return true;

            case 1002:
                Debug.stopMethodTracing();
                return true;

            // The Up/home button behaves the same as Back.
            case android.R.id.home:
                activity.onBackPressed();
                return true;

            case 1:
                Intent intent = new Intent( activity, TransactionAdd.class );
                // Results come back to the activity's onActivityResult under request code 2; ids 4
                // and 8 both use code 4.
                activity.startActivityForResult( intent, 2 );
                return true;

            case 4:
                activity.startActivityForResult( new Intent( activity, EEBAPreferencesActivity.class ),
                        4 );
                return true;

            case 14:
                // Dialog 409 is shown first. The service is then started with forced-sync and
                // toast-on-success flags, so the dialog is up while the sync runs.
                activity.showDialog( 409 );
                // Force sync and request a toast on success
                Intent syncIntent = new Intent( activity, SyncService.class );
                syncIntent.putExtra( "com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true );
                syncIntent.putExtra( "com.soltario.envelopes.sync.SyncService.EXTRA_TOAST_ON_SUCCESS", true );
                activity.startService( syncIntent );
                return true;

            case 8:
                activity.startActivityForResult( new Intent( activity, UserRegister.class ),
                        4 );
                return true;

            case 7:
                // A null second argument is passed through unchanged.
                WebsiteLoginUtil.requestLoginToken( activity, null );
                return true;

            case 9:
                Intent t = new Intent( activity, AccountTransfer.class );
                activity.startActivity( t );
                return true;

            case 11:
                activity.startActivity( new Intent( activity, EnvelopeTransfer.class ) );
                return true;

            case 10:
                // The only case whose return value comes from the activity, not a fixed true.
                return activity.onSearchRequested();

            // The braces scope helpIntent to this case.
            case 5: {
                Intent helpIntent = new Intent( activity, HelpActivity.class );
                helpIntent.putExtra( "helpPage", helpPage );
                activity.startActivityForResult( helpIntent, 5 );
                return true;
            }

            case 16:
                activity.startActivity( new Intent( activity, Distribute.class ) );
                return true;

            case 3:
                activity.showDialog( 300 );
                return true;

            case 6:
                activity.showDialog( 203 );
                return true;

            case 12:
                activity.showDialog( 112 );
                return true;

            case 20:
                activity.showDialog( 206 );
                return true;

            case 2:
                activity.startActivityForResult( new Intent( activity, AboutEEBAActivity.class ),
                        1 );
                return true;

            case 15: {
                Intent share = new Intent( Intent.ACTION_SEND );
                share.setType( "text/plain" );
                share.putExtra( Intent.EXTRA_SUBJECT, activity.getString( R.string.download_eeba ) );
                share.putExtra( Intent.EXTRA_TEXT, activity.getString( R.string.download_url ) );
                try {
                    // If no app can handle ACTION_SEND, the exception is caught and a toast is
                    // shown; the item still counts as handled.
                    activity.startActivity( share );
                }
                catch (ActivityNotFoundException ex) {
                    ((EEBAApplication) activity.getApplication()).showToast( R.string.activity_not_found_share );
                }
                return true;
            }

            // anything not handled above
            default:
                // Returning false reports the item as unhandled.
                return false;
        }
    }
}
