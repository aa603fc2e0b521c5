/*
 * Lets the user pick a disk layout (RAID 0, RAID 1 or JBOD), plus a rebuild, recovery or apply
 * mode where one applies, and sends the choice through HC_Action. Each start asks for the disk
 * count. With zero disks the page shows a notice and closes, with one disk it locks to JBOD, and
 * with two it fetches the current level and preselects that row. Choosing RAID 1, or JBOD on a
 * two-disk JBOD device, asks for tray usage, and the JSON reply reveals the sub-option rows and
 * picks one. One callback listener handles every reply and shares the mDialog spinner across
 * chained requests, while mRaidGroupId decides what the confirm button sends.
 */
package com.lenovo.homecloudpad.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.ScreenManager;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.dialog.NotifyDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import org.json.JSONException;
import org.json.JSONObject;

public class RaidConfigSetPage extends ScreenManager{
	/**
	 * Level code that raidConfigSet sends: "0", "1" or "J". It is set by taps on the top-level
	 * rows and by the disk-count and level replies.
	 */
	private String mRaidId = "0";
	/**
	 * View id of the row chosen last, which may be a sub-option row; the confirm button branches
	 * on this value.
	 */
	private int mRaidGroupId = R.id.raid0_set_layout;
	/**
	 * Set only to 1 or 2 by the disk-count reply; it stays 0 otherwise.
	 */
	private int mDiskCount;
	/**
	 * Row matching the level the device reports; JBOD re-queries trays only when this is the JBOD
	 * row.
	 */
	private int currentRaidId = R.id.raid0_set_layout;
	private RelativeLayout mRaid1RebuildLayout;
	private RelativeLayout mRaid1RecoveryLayout;
	private RelativeLayout mJbodApplyLayout;
	private RelativeLayout mJbodRebuildLayout;
	/**
	 * Tray number passed to raidConfigApply; it stays "1" until a tray reply sets it.
	 */
	private String noUseTray = "1";
	/**
	 * One spinner shared by all requests; onPreExecute replaces it and onComplete dismisses it
	 * when it is showing.
	 */
	private CircleProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raid_config_set);
		initTitleBar(getString(R.string.raid_setting),
				R.drawable.back_button_selector, 0);

		RelativeLayout raid0SetLayout = (RelativeLayout)findViewById(R.id.raid0_set_layout);
		RelativeLayout raid1SetLayout = (RelativeLayout)findViewById(R.id.raid1_set_layout);
		RelativeLayout jbodSetLayout = (RelativeLayout)findViewById(R.id.jbod_set_layout);
		mRaid1RebuildLayout = (RelativeLayout)findViewById(R.id.raid1_rebuild_layout);
		mRaid1RecoveryLayout = (RelativeLayout)findViewById(R.id.raid1_recovery_layout);
		mJbodApplyLayout = (RelativeLayout)findViewById(R.id.jbod_apply_layout);
		mJbodRebuildLayout = (RelativeLayout)findViewById(R.id.jbod_rebuild_layout);
		
		// All seven rows share one listener, so any tap reaches selectRaidItem with that row's id.
		raid0SetLayout.setOnClickListener(onClickListener);
		raid1SetLayout.setOnClickListener(onClickListener);
		jbodSetLayout.setOnClickListener(onClickListener);
		mRaid1RebuildLayout.setOnClickListener(onClickListener);
		mRaid1RecoveryLayout.setOnClickListener(onClickListener);
		mJbodApplyLayout.setOnClickListener(onClickListener);
		mJbodRebuildLayout.setOnClickListener(onClickListener);
		
		final Button button = (Button)findViewById(R.id.button_raid_set);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int titleId = R.string.init_alert;
				int messageId = R.string.raid_set_on_going_short_time;
				// The warning names a wait time: JBOD apply is middle, RAID 1 recovery is long,
				// and every other choice is short.
				if (mRaidGroupId == R.id.jbod_apply_layout) {
					messageId = R.string.raid_set_on_going_middle_time;
				} else if (mRaidGroupId == R.id.raid1_recovery_layout) {
					messageId = R.string.raid_set_on_going_long_time;
				}
				final ConfirmAlertDialog confirmAlertDialog = new ConfirmAlertDialog(RaidConfigSetPage.this, titleId, messageId, R.string.confirm, R.string.cancel);
				confirmAlertDialog.showDialog(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Only the two single-tray modes go through raidConfigApply with
						// noUseTray. Every other row, rebuild rows included, sends mRaidId through
						// raidConfigSet, because tapping a sub-option row leaves mRaidId at its
						// parent's code.
						if (mRaidGroupId == R.id.jbod_apply_layout) {
							HC_Action.getInstance().raidConfigApply("J", noUseTray, asyCallBackListener);
						} else if (mRaidGroupId == R.id.raid1_recovery_layout) {
							HC_Action.getInstance().raidConfigApply("1", noUseTray, asyCallBackListener);
						} else {
							HC_Action.getInstance().raidConfigSet(mRaidId, asyCallBackListener);
						}
						confirmAlertDialog.dismiss();
					}
				});
			}
		});		
	}

	@Override
	protected void onStart() {
		// Runs on every start, so the disk-count chain and the level preselection repeat each time
		// the page returns.
		HC_Action.getInstance().raidHardDiskCount(asyCallBackListener);
		super.onStart();
	}


	/**
	 * Updates checkmarks and visibility for a tapped row. Top-level rows also set mRaidId;
	 * sub-option rows change only their own pair of checkmarks.
	 */
	private void selectRaidItem(int viewId) {
		ImageView raid0SetImageView = (ImageView) findViewById(R.id.raid0_set_checkbox);
		ImageView raid1SetImageView = (ImageView) findViewById(R.id.raid1_set_checkbox);
		ImageView jbodSetImageView = (ImageView) findViewById(R.id.jbod_set_checkbox);
		ImageView raid1RebuildImageView = (ImageView) findViewById(R.id.raid1_rebuild_checkbox);
		ImageView raid1RecoveryImageView = (ImageView) findViewById(R.id.raid1_recovery_checkbox);
		ImageView applyImageView = (ImageView) findViewById(R.id.jbod_apply_checkbox);
		ImageView rebuildImageView = (ImageView) findViewById(R.id.jbod_rebuild_checkbox);
		
		switch (viewId) {
			case R.id.raid0_set_layout:
				mRaidId = "0";
				raid0SetImageView.setSelected(true);
				raid1SetImageView.setSelected(false);
				jbodSetImageView.setSelected(false);
				// RAID 0 has no sub-options, so all four sub-option rows are hidden.
				mRaid1RebuildLayout.setVisibility(View.GONE);
				mRaid1RecoveryLayout.setVisibility(View.GONE);
				mJbodApplyLayout.setVisibility(View.GONE);
				mJbodRebuildLayout.setVisibility(View.GONE);
				break;
			case R.id.raid1_set_layout:
				mRaidId = "1";
				raid0SetImageView.setSelected(false);
				raid1SetImageView.setSelected(true);
				jbodSetImageView.setSelected(false);
				// The RAID 1 sub-option rows are not shown here; the tray reply makes them
				// visible.
				HC_Action.getInstance().raidDiskInRAID(asyCallBackListener);
				mJbodApplyLayout.setVisibility(View.GONE);
				mJbodRebuildLayout.setVisibility(View.GONE);
				break;
			case R.id.jbod_set_layout:
				mRaidId = "J";
				raid0SetImageView.setSelected(false);
				raid1SetImageView.setSelected(false);
				jbodSetImageView.setSelected(true);
				mRaid1RebuildLayout.setVisibility(View.GONE);
				mRaid1RecoveryLayout.setVisibility(View.GONE);
				// Example: with two disks on a device already in JBOD, this asks for tray usage.
				// In any other case the JBOD sub-option rows keep their current visibility.
				if (mDiskCount == 2 && currentRaidId == R.id.jbod_set_layout) {
					HC_Action.getInstance().raidDiskInRAID(asyCallBackListener);
				}
				break;

			case R.id.raid1_rebuild_layout:
				raid1RebuildImageView.setSelected(true);
				raid1RecoveryImageView.setSelected(false);
				break;
				
			case R.id.raid1_recovery_layout:
				raid1RebuildImageView.setSelected(false);
				raid1RecoveryImageView.setSelected(true);
				break;
				
			case R.id.jbod_apply_layout:
				applyImageView.setSelected(true);
				rebuildImageView.setSelected(false);
				break;
				
			case R.id.jbod_rebuild_layout:
				applyImageView.setSelected(false);
				rebuildImageView.setSelected(true);
				break;
		
		}
		// Set after the switch, even for sub-option rows, so it names the most specific row the
		// confirm button must act on.
		mRaidGroupId = viewId;
	}
	
	private HC_Action.AsyCallBackListener asyCallBackListener = new HC_Action.AsyCallBackListener() {
		
		@Override
		public void onPreExecute(int api) {
			// A closing page shows no new dialogs; onComplete has the same guard.
			if (isFinishing()) {
				return;
			}
			switch(api)
			{
			case 35:
				mDialog = CircleProgressDialog.show(RaidConfigSetPage.this, getString(R.string.hard_drive_setting));
				break;
			case 83:
				// An open spinner is reused rather than stacked, for example the one case 34
				// leaves up when the level is JBOD.
				if (mDialog != null && mDialog.isShowing()) {
					break;
				}
				mDialog = CircleProgressDialog.show(RaidConfigSetPage.this, getString(R.string.get_disk_used_status));
				break;
			case 84:
				mDialog = CircleProgressDialog.show(RaidConfigSetPage.this, getString(R.string.hard_drive_setting));
				break;
			case 82:
				mDialog = CircleProgressDialog.show(RaidConfigSetPage.this, getString(R.string.loading_data));
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onCancelled(int api) {
			
		}
		
		@Override
		public void onComplete(int api, int responseCode, final String desc) {
			if (isFinishing()) {
				return;
			}
			System.out.println(api+":"+desc);
			// -1 is a network failure: show a toast, close the spinner and skip parsing.
			if (responseCode == -1) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				return;
			}
			// Holds a string id for the toast at the end; -1 means no toast.
			int return_code = -1;
			switch(api)
			{
			case 82:
				// desc holds the number of hard disks found
				if (desc.equals("0")) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					final NotifyDialog notifyDialog = new NotifyDialog(RaidConfigSetPage.this, R.string.not_find_hard_drive, R.string.not_find_hard_drive_detail, R.string.i_see);
					try {
						if (!isFinishing()) {
							notifyDialog.showDialog(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									notifyDialog.dismiss();
									finish();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (desc.equals("1")) {
					// One disk allows only JBOD, so the RAID 0 and RAID 1 rows are disabled and
					// JBOD is preselected.
					mDiskCount = 1;
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					RelativeLayout raid0SetLayout = (RelativeLayout)findViewById(R.id.raid0_set_layout);
					raid0SetLayout.setEnabled(false);
					RelativeLayout raid1SetLayout = (RelativeLayout)findViewById(R.id.raid1_set_layout);
					raid1SetLayout.setEnabled(false);
					ImageView jbodSetImageView = (ImageView) findViewById(R.id.jbod_set_checkbox);
					jbodSetImageView.setSelected(true);
					mRaidId = "J";
				} else if (desc.equals("2")) {
					mDiskCount = 2;
					// The spinner stays open while the level is fetched; the level reply closes
					// it.
					HC_Action.getInstance().raidStatusGet("Level", asyCallBackListener);
				} else if (desc.equals("9999")) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					return_code = R.string.odm_error_access_deny;
				} else {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
				break;
			// These checks are not one chain. Example: "0001" shows the finish toast, then matches
			// none of "0002", "0003" or "9999" and reaches the last else, which closes the page.
			case 81:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if (desc.equals("0001")) {
					Toast.makeText(RaidConfigSetPage.this, getString(R.string.raid_set_finish), Toast.LENGTH_SHORT).show();
				} 
				if (desc.equals("0002")) {
					final NotifyDialog notifyDialog = new NotifyDialog(RaidConfigSetPage.this, R.string.init_alert, R.string.raid_set_wait, R.string.i_see);	
					notifyDialog.setType();
					notifyDialog.showDialog(new View.OnClickListener() {				
						@Override
						public void onClick(View arg0) {
							notifyDialog.dismiss();
							finish();
						}
					});
					// The wait notice closes the page when dismissed, and a "sendMessage"
					// broadcast with msgId 101 goes out right away.
					Intent mIntent = new Intent("sendMessage");
					mIntent.putExtra("msgId", 101);
					sendBroadcast(mIntent);
				} else if (desc.equals("0003")) {
					final ConfirmAlertDialog confirmAlertDialog = new ConfirmAlertDialog(RaidConfigSetPage.this, R.string.init_alert, R.string.raid_operation_is_fail, R.string.shut_down, R.string.cancel);	
					confirmAlertDialog.showDialog(new View.OnClickListener() {				
						@Override
						public void onClick(View arg0) {
							// The shutdown request is sent and the page closes without waiting for
							// its reply.
							HC_Action.getInstance().sysShutdown("0", asyCallBackListener);
							finish();
						}
					});
				} else if (desc.equals("9999")) {
					return_code = R.string.odm_error_access_deny;
					finish();
				} else {
					finish();
				}
				break;
			case 34:
				// "0000" and "0009" both map to RAID 0. "9997" and "9999" keep the previous
				// selection and only set a toast.
				if (desc.equals("0000")) {
					mRaidGroupId = R.id.raid0_set_layout;
					mRaidId = "0";
				} else if (desc.equals("0001")) {
					mRaidGroupId = R.id.raid1_set_layout;
					mRaidId = "1";
				} else if (desc.equals("0002")) {
					mRaidGroupId = R.id.jbod_set_layout;
					mRaidId = "J";
				} else if (desc.equals("0009")) {
					mRaidGroupId = R.id.raid0_set_layout;
					mRaidId = "0";
				} else if (desc.equals("9997")) {
					return_code = R.string.unknown_input_item;
				} else if (desc.equals("9999")) {
					return_code = R.string.odm_error_access_deny;
				}
				// Set before selectRaidItem so that its JBOD case sees the device's level and,
				// with two disks, asks for tray usage.
				currentRaidId = mRaidGroupId;
				selectRaidItem(mRaidGroupId);
				// For JBOD the spinner stays open for the tray request that follows; this case is
				// only reached after a two-disk reply.
				if (mDialog != null && mDialog.isShowing() && mRaidGroupId != R.id.jbod_set_layout) {
					mDialog.dismiss();
				}
				break;
			case 35:
				// On success the config is read again and the method returns early, keeping the
				// spinner open for the next reply.
				if (desc.equals("0000")) {
					HC_Action.getInstance().raidConfigGet(asyCallBackListener);
					return;
				} else if (desc.equals("9997")) {
					return_code = R.string.pre_configure_fail;
				} else if (desc.equals("9999")) {
					return_code = R.string.odm_error_access_deny;
				}
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				break;
			case 83:
				try {
					// desc must be a JSON object with "code", "tray1" and "tray2". A missing key
					// throws JSONException, which is logged, and the spinner is still closed
					// below.
					JSONObject object = new JSONObject(desc);
					String code = object.getString("code");
					if (code.equals("0000")) {
						String tray1 = object.getString("tray1");
						String tray2 = object.getString("tray2");
						ImageView raid1RebuildImageView = (ImageView) findViewById(R.id.raid1_rebuild_checkbox);
						ImageView raid1RecoveryImageView = (ImageView) findViewById(R.id.raid1_recovery_checkbox);
						ImageView rebuildImageView = (ImageView) findViewById(R.id.jbod_rebuild_checkbox);
						ImageView applyImageView = (ImageView) findViewById(R.id.jbod_apply_checkbox);
						
						// With both trays at "1", recovery and apply are disabled and rebuild is
						// preselected.
						if (tray1.equals("1")&&tray2.equals("1"))
						{
							if (mRaidGroupId == R.id.raid1_set_layout) {
								mRaid1RecoveryLayout.setEnabled(false);
								raid1RecoveryImageView.setSelected(false);
								raid1RebuildImageView.setSelected(true);
								mRaidGroupId = R.id.raid1_rebuild_layout;
								mRaid1RebuildLayout.setVisibility(View.VISIBLE);
								mRaid1RecoveryLayout.setVisibility(View.VISIBLE);
							} else if (mRaidGroupId == R.id.jbod_set_layout) {
								mJbodApplyLayout.setEnabled(false);
								applyImageView.setSelected(false);
								rebuildImageView.setSelected(true);
								mRaidGroupId = R.id.jbod_rebuild_layout;
								mJbodApplyLayout.setVisibility(View.VISIBLE);
								mJbodRebuildLayout.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							// remember which tray is not in use
							if (tray1.equals("0")) {
								noUseTray = "1";
							} else {
								noUseTray = "2";
							}
							
							if (mRaidGroupId == R.id.raid1_set_layout) {
								raid1RecoveryImageView.setSelected(true);
								raid1RebuildImageView.setSelected(false);
								mRaidGroupId = R.id.raid1_recovery_layout;
								mRaid1RebuildLayout.setVisibility(View.VISIBLE);
								mRaid1RecoveryLayout.setVisibility(View.VISIBLE);
							} else if (mRaidGroupId == R.id.jbod_set_layout) {
								applyImageView.setSelected(true);
								rebuildImageView.setSelected(false);
								mRaidGroupId = R.id.jbod_apply_layout;
								mJbodApplyLayout.setVisibility(View.VISIBLE);
								mJbodRebuildLayout.setVisibility(View.VISIBLE);
							}
							
						}
					} else if (code.equals("9999")) { 
						return_code = R.string.odm_error_access_deny;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				// Runs in every outcome, including a parse failure or a "9999" code.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				break;
			case 84:
				if (desc.equals("0000")) {
					HC_Action.getInstance().raidConfigGet(asyCallBackListener);
					return;
				} else if (desc.equals("9997")) {
					return_code = R.string.pre_configure_fail;
				} else if (desc.equals("9998")) {
					return_code = R.string.unknown_status;
				} else if (desc.equals("9999")) {
					return_code = R.string.odm_error_access_deny;
				}
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				break;
			}
			// Any "9999", or an error from a reply other than 35 and 84, closes the page. Example:
			// api 84 with "9997" shows the toast and keeps the page; api 82 with "9999" closes it
			// and shows the toast.
			if (return_code != -1) {
				if (desc.equals("9999") ||
						(api != 35 
						&& api != 84)) {
					finish();
				}
				Toast.makeText(getApplicationContext(), getString(return_code), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			selectRaidItem(arg0.getId());
		}
	};
}
