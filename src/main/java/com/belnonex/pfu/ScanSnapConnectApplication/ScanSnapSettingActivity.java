/*
 * Preference screen for scanner options. onCreate loads values from the private "scanner_setting"
 * SharedPreferences into list and checkbox preferences, and onPause writes them back both to that
 * file and to the settings object held by ScanSnapSettingManager. List values are strings in the
 * UI and ints in the file; paper size travels as an uppercase hexadecimal string. The file-name
 * dialog is handled separately: its type and custom name live in two static fields that change
 * only when the dialog is confirmed with an accepted name, and are restored into the dialog on
 * cancel or rejection. initSettings writes default values to both stores without opening the
 * screen.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class ScanSnapSettingActivity extends PreferenceActivity
{
	/**
	 * Each of these is bound to a key in scanner_setting_preference, filled from the preferences
	 * file in onCreate and read back in onPause.
	 */
	private ListPreference m_lpImageQuality;
	private ListPreference m_lpColorMode;
	private ListPreference m_lpScanningSide;
	private CheckBoxPreference m_cbBlankPageRemoval;
	private CheckBoxPreference m_cbBleedThroughReduction;
	private FileNameDialog m_dpFileName;
	private ListPreference m_lpPaperSize;
	private CheckBoxPreference m_cbMultiFeed;
	private ListPreference m_lpFileCompression;
	
	/**
	 * Last accepted custom name. Being static, it outlives one activity instance and serves as the
	 * fallback when the preferences file has no stored name.
	 */
	private static String m_strCustomFileName = "";
	/**
	 * Last accepted name type: 0 is the long date-based name, 2 the short one, any other value a
	 * custom name.
	 */
	private static int m_lastFileNameType = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Same orientation rule as other screens: portrait unless on ChromeOS or an extra-large
		// screen.
		if( !OSUtils.IsChromeOS() )
    	{
	    	int nScreenLayout = getResources().getConfiguration().screenLayout;
	    	if( ( nScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) != 
	    			Configuration.SCREENLAYOUT_SIZE_XLARGE )
	        {
		    	try
		    	{
		    		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		    	}
		    	catch( IllegalStateException e )
		    	{
		    		MyLog.d( "ScanSnapSettingActivity", "setRequestedOrientation() IllegalStateException" );
		    	}
	        }
    	}
		
		addPreferencesFromResource( R.xml.scanner_setting_preference );
		
		// The file name and keys must match those used in onPause and initSettings.
		SharedPreferences sharedPref = getSharedPreferences( "scanner_setting", MODE_PRIVATE );

		m_lpImageQuality = (ListPreference)findPreference( "scanner_image_quality" );		
		{
			// The stored int is used both as the value string and directly as the index into the
			// entries, so value n must be the entry at position n; for example, stored 1 shows the
			// second entry's text.
			int nDefaultValue = sharedPref.getInt( "scanner_image_quality", 0 );
			m_lpImageQuality.setValue( Integer.toString( nDefaultValue ) );
			m_lpImageQuality.setSummary( m_lpImageQuality.getEntries()[nDefaultValue] );
		}
		m_lpImageQuality.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() 
			{
				// Returning false stops the framework from persisting the change itself; the value
				// reaches the preferences file only in onPause.
				public boolean onPreferenceChange( Preference preference, Object newValue ) 
				{
					String strNewValue = newValue.toString();
					int nIndex = m_lpImageQuality.findIndexOfValue( strNewValue );
					m_lpImageQuality.setSummary( m_lpImageQuality.getEntries()[nIndex] );
					m_lpImageQuality.setValue( strNewValue );
					return false; // We have set the new value already
				}
			} );

		m_lpColorMode = (ListPreference)findPreference( "scanner_color_mode" );
		{
			int nDefaultValue = sharedPref.getInt( "scanner_color_mode", 0 );
			m_lpColorMode.setValue( Integer.toString( nDefaultValue ) );
			m_lpColorMode.setSummary( m_lpColorMode.getEntries()[nDefaultValue] );
		}
		m_lpColorMode.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange( Preference preference, Object newValue ) 
				{
					String strNewValue = newValue.toString();
					int nIndex = m_lpColorMode.findIndexOfValue( strNewValue );
					m_lpColorMode.setSummary( m_lpColorMode.getEntries()[nIndex] );
					m_lpColorMode.setValue( strNewValue );
					return false; // We have set the new value already
				}
			} );

		m_lpScanningSide = (ListPreference)findPreference( "scanner_scanning_side" );
		{
			int nDefaultValue = sharedPref.getInt( "scanner_scanning_side", 3 );			
			m_lpScanningSide.setValue( Integer.toString( nDefaultValue ) );
			// Unlike image quality and color mode, the summary comes from getEntry(), which looks
			// the value up, so the default 3 does not have to be a position.
			m_lpScanningSide.setSummary( m_lpScanningSide.getEntry() );
		}
		m_lpScanningSide.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange( Preference preference, Object newValue ) 
				{
					String strNewValue = newValue.toString();
					int nIndex = m_lpScanningSide.findIndexOfValue( strNewValue );
					m_lpScanningSide.setSummary( m_lpScanningSide.getEntries()[nIndex] );
					m_lpScanningSide.setValue( strNewValue );
					return false; // We have set the new value already
				}
			} );

		m_cbBlankPageRemoval = (CheckBoxPreference)findPreference( "scanner_blank_page_removal" );
		{
			boolean bDefaultValue = sharedPref.getBoolean( "scanner_blank_page_removal", true ); 

			m_cbBlankPageRemoval.setChecked( bDefaultValue );
		}
		
		m_cbBleedThroughReduction = (CheckBoxPreference)findPreference( "scanner_bleed_through_reduction" );
		{
			boolean bDefaultValue = sharedPref.getBoolean( "scanner_bleed_through_reduction", false );
			m_cbBleedThroughReduction.setChecked( bDefaultValue );
		}
		
		// The stored type and custom name are copied into the statics and then into the dialog, so
		// Cancel can restore them later.
		m_lastFileNameType = sharedPref.getInt( "scanner_filename", 0 );

		m_strCustomFileName = sharedPref.getString( "scanner_custom_filename", m_strCustomFileName );			
		
		m_dpFileName = (FileNameDialog)this.findPreference( "scanner_filename" );
		m_dpFileName.setFileNameType( m_lastFileNameType );
		m_dpFileName.setCustomFileName( m_strCustomFileName );

		// 0: long date-based name, 2: short date-based name, otherwise custom name
		if( m_lastFileNameType == 0 )
		{
			m_dpFileName.setSummary( makeLongFileNameExample() );
		}
		else if( m_lastFileNameType == 2 )
		{
			m_dpFileName.setSummary( makeShortFileNameExample() );
		}
		else
		{
			// Example: custom name "Scan" gives the summary "e.g. Scan001.jpg".
			m_dpFileName.setSummary( "e.g. " + m_strCustomFileName + "001.jpg" );
		}

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int btn) 
			{
				// The listener reacts only to clicks on the file-name dialog.
				if( !dialog.equals( m_dpFileName.getDialog() ) )
				{
					return;
				}
				
				if( btn == DialogInterface.BUTTON_POSITIVE )
				{								
					// Reads the user's choice from the dialog; it is validated before the statics
					// are updated.
					int nCurrentFileNameType = m_dpFileName.getFileNameType();			
					String strCurrentFileName = m_dpFileName.getCustomFileName();
					
					if( nCurrentFileNameType == 0 )
					{
						m_dpFileName.setSummary( makeLongFileNameExample() );
					}
					else if( nCurrentFileNameType == 2 )
					{
						m_dpFileName.setSummary( makeShortFileNameExample() );
					}
					else
					{
						// Checked against a limit of 50. Codes 1, 2, and 3 or 4 pick different
						// toasts; any other non-zero code shows no toast but still rejects the
						// name.
						int nErrCode = FileHandler.checkNewFileName(strCurrentFileName, 50);
						
						if( nErrCode == 0 )
						{
							m_dpFileName.setSummary( "e.g. " + strCurrentFileName + "001.jpg" );
						}
						else
						{
							if(nErrCode == 1)
							{
					    		MyToast.showMyToast( ScanSnapSettingActivity.this,
					    				ScanSnapSettingActivity.this.getResources().getString(R.string.err_msg_rename_file_null), 5000);
							}
							else if(nErrCode == 2)
							{
					    		MyToast.showMyToast( ScanSnapSettingActivity.this,
					    				ScanSnapSettingActivity.this.getResources().getString(R.string.err_msg_rename_file_too_long), 5000);
							}
							else if(nErrCode == 3 || nErrCode == 4)
							{
					    		MyToast.showMyToast( ScanSnapSettingActivity.this,
					    				ScanSnapSettingActivity.this.getResources().getString(R.string.err_msg_rename_file_illegal_letter), 5000);
							}
							
							// On rejection the dialog goes back to the last accepted values and
							// the statics are left alone, so onPause saves the previous name.
							m_dpFileName.setFileNameType( m_lastFileNameType );
							m_dpFileName.setCustomFileName( m_strCustomFileName );
							
							return;
						}
					}
					
					// The statics change only here, on OK with a date type or an accepted custom
					// name; a date type keeps whatever custom text the dialog holds.
					m_lastFileNameType = nCurrentFileNameType;
					m_strCustomFileName = strCurrentFileName;
					
				}
				else 
				{
					// Cancel
					m_dpFileName.setFileNameType( m_lastFileNameType );
					// Any button other than OK counts as cancel and restores the dialog from the
					// statics.
					m_dpFileName.setCustomFileName( m_strCustomFileName );
				}
			}
		};

		m_dpFileName.setOnClickListener( clickListener );
		
		m_lpPaperSize = (ListPreference)findPreference( "scanner_paper_size" );
		{
			int nDefaultValue = sharedPref.getInt( "scanner_paper_size", 0 );			
			// The list values are uppercase hex strings, so the stored int is converted; for
			// example, stored 10 selects the value "A". onPause parses it back with radix 16.
			m_lpPaperSize.setValue( Integer.toHexString( nDefaultValue ).toUpperCase() );
			m_lpPaperSize.setSummary( m_lpPaperSize.getEntry() );
		}
		m_lpPaperSize.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
		{			
			public boolean onPreferenceChange( Preference preference, Object newValue ) 
			{
				String strNewValue = newValue.toString(); 
				int nIndex = m_lpPaperSize.findIndexOfValue( strNewValue );
				m_lpPaperSize.setSummary( m_lpPaperSize.getEntries()[nIndex] );
				m_lpPaperSize.setValue( strNewValue );
				return false; // We have set the new value already
			}
		} );

		m_cbMultiFeed = (CheckBoxPreference)findPreference( "scanner_multi_feed" );
		{
			boolean bDefaultValue = sharedPref.getBoolean( "scanner_multi_feed", true );
			m_cbMultiFeed.setChecked( bDefaultValue );
		}
		
		m_lpFileCompression = (ListPreference)findPreference( "scanner_file_compression" );		
		{
			int nDefaultValue = sharedPref.getInt( "scanner_file_compression", 3 );			
			m_lpFileCompression.setValue( Integer.toString( nDefaultValue ) );
			// As with scanning side, the summary comes from getEntry(), so default 3 is matched by
			// value.
			m_lpFileCompression.setSummary( m_lpFileCompression.getEntry() );
		}
		m_lpFileCompression.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange( Preference preference, Object newValue ) 
			{
				String strNewValue = newValue.toString();
				int nIndex = m_lpFileCompression.findIndexOfValue( strNewValue );
				m_lpFileCompression.setSummary( m_lpFileCompression.getEntries()[nIndex] );
				m_lpFileCompression.setValue( strNewValue );
				return false; // We have set the new value already
			}
		} );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		try
		{
			// All values are parsed before anything is written, so a parse failure leaves both the
			// file and the settings object unchanged; the Throwable is only printed.
			int nImageQuality = Integer.parseInt( m_lpImageQuality.getValue() );
			int nColorMode    = Integer.parseInt( m_lpColorMode.getValue() );
			int nScanningSide = Integer.parseInt( m_lpScanningSide.getValue() );
			boolean bBlankPageRemoval = m_cbBlankPageRemoval.isChecked();
			boolean bBleedThroughReduction = m_cbBleedThroughReduction.isChecked();
			// Radix 16 mirrors the hex conversion in onCreate.
			int nPapersize    = Integer.parseInt( m_lpPaperSize.getValue(), 16 );
			boolean bMultiFeed = m_cbMultiFeed.isChecked();
			int nFileCompression =Integer.parseInt( m_lpFileCompression.getValue() );
			
			//Save the new setting
			SharedPreferences sharedPref = getSharedPreferences( "scanner_setting", MODE_PRIVATE );
			SharedPreferences.Editor preferEditor = sharedPref.edit();
			
			preferEditor.putInt( "scanner_image_quality", nImageQuality );
			preferEditor.putInt( "scanner_color_mode", nColorMode );
			preferEditor.putInt( "scanner_scanning_side", nScanningSide );
			preferEditor.putBoolean( "scanner_blank_page_removal", bBlankPageRemoval );
			preferEditor.putBoolean( "scanner_bleed_through_reduction", bBleedThroughReduction );
			
			// File-name values come from the statics, not from the dialog, so an unconfirmed or
			// rejected edit is not saved.
			preferEditor.putInt( "scanner_filename", m_lastFileNameType);
			preferEditor.putString( "scanner_custom_filename", m_strCustomFileName );
			
			preferEditor.putInt("scanner_paper_size", nPapersize);
			preferEditor.putBoolean("scanner_multi_feed", bMultiFeed);
			preferEditor.putInt("scanner_file_compression", nFileCompression);
			
			// commit writes synchronously before the in-memory settings are updated.
			preferEditor.commit();
			
			//Sync to the ScanSnapSettings object
			ScanSnapSettings scansnapSettings = ScanSnapSettingManager.getInstance( this ).getScanSnapSettings();
			// When the manager has no settings object, only the preferences file is updated.
			if( scansnapSettings != null )
			{				
				scansnapSettings.setQuality( nImageQuality );
				scansnapSettings.setColorMode( nColorMode );
				scansnapSettings.setFaceToRead( nScanningSide );
				scansnapSettings.setDelWhitePage( bBlankPageRemoval );
				scansnapSettings.setBleedThroughReduction( bBleedThroughReduction );
				
				scansnapSettings.setFileNameType( m_lastFileNameType );				
				scansnapSettings.setFileNameMain( m_strCustomFileName );	
				
				scansnapSettings.setPaperSize(nPapersize);
				scansnapSettings.setMultiFeed(bMultiFeed);
				scansnapSettings.setFileCompression(nFileCompression);
			}
		}
		catch( Throwable th )
		{
			th.printStackTrace();
		}
	}
	
	private String  makeLongFileNameExample()
	{
		// The pattern comes from a string resource, so the example's format is set there; the date
		// is the current time, so the sample changes between calls.
		SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.scanner_file_name_long));
		Date d = new Date( System.currentTimeMillis() );
		return "e.g. " + sdf.format(d) + ".jpg";
	}
	
	private String  makeShortFileNameExample()
	{
		// Same as the long example but with the short pattern resource; the summary for type 2.
		SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.scanner_file_name_short));
		Date d = new Date( System.currentTimeMillis() );
		return "e.g. " + sdf.format(d) + ".jpg";
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	
	/*
	 * Resets the scanner settings to their defaults
	 */
	public static void initSettings(Context context)
	{
		//Save the new setting
		SharedPreferences sharedPref = context.getSharedPreferences( "scanner_setting", MODE_PRIVATE );
		// Writes the defaults and commits them, then applies the same values to the settings
		// object; the static file-name fields are not changed here.
		SharedPreferences.Editor preferEditor = sharedPref.edit();
		int nImageQuality = 0;
		int nColorMode    = 0;
		int nScanningSide = 3;
		boolean bBlankPageRemoval = true;
		boolean bBleedThroughReduction = false;
		
		int nPapersize    = 0;
		boolean bMultiFeed = true;
		int nFileCompression = 3;
				
		// Resets to the long date-based name and an empty custom name.
		preferEditor.putInt( "scanner_filename", 0);
		preferEditor.putString( "scanner_custom_filename", "" );
		preferEditor.putInt( "scanner_image_quality", nImageQuality );
		preferEditor.putInt( "scanner_color_mode", nColorMode );
		preferEditor.putInt( "scanner_scanning_side", nScanningSide );
		preferEditor.putBoolean( "scanner_blank_page_removal", bBlankPageRemoval );
		preferEditor.putBoolean( "scanner_bleed_through_reduction", bBleedThroughReduction );
		
		preferEditor.putInt("scanner_paper_size", nPapersize);
		preferEditor.putBoolean("scanner_multi_feed", bMultiFeed);
		preferEditor.putInt("scanner_file_compression", nFileCompression);
		
		preferEditor.commit();
		
		//Sync to the ScanSnapSettings object
		ScanSnapSettings scansnapSettings = ScanSnapSettingManager.getInstance( context ).getScanSnapSettings();
		// Unlike onPause, there is no null check here, so the manager is expected to return a
		// settings object.
		scansnapSettings.setQuality( nImageQuality );
		scansnapSettings.setColorMode( nColorMode );
		scansnapSettings.setFaceToRead( nScanningSide );
		scansnapSettings.setDelWhitePage( bBlankPageRemoval );
		scansnapSettings.setBleedThroughReduction( bBleedThroughReduction );
		
		scansnapSettings.setFileNameType( 0 );				
		scansnapSettings.setFileNameMain( "" );	
		
		scansnapSettings.setPaperSize(nPapersize);
		scansnapSettings.setMultiFeed(bMultiFeed);
		scansnapSettings.setFileCompression(nFileCompression);
	}
}
