/*
 * Runs a full-screen ZBar camera scanner in one of three modes chosen by the scanType extra.
 * Result mode returns the first code to the caller under result; multi-code mode starts from a
 * passed list, adds each new distinct code and stays open until back returns the whole list.
 * Price-check mode accepts digit-only codes, looks up the matching local PriceRow by activity,
 * question and sku code, opens PriceCheckActivity and hands its result straight back to the
 * caller. The camera runs only between onResume and onPause.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.StringUtils;
import com.galdelio.sszq.common.data.PriceRowDao;
import com.galdelio.sszq.common.entities.PriceRow;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.litepal.crud.DataSupport;

public class ScannerActivity extends SSZQBaseActivity implements ZBarScannerView.ResultHandler{
	private ZBarScannerView scannerView;
	
	public static final String SCAN_TYPE_EXTRA = "scanType";
	
	public static final String CODE_LIST_EXTRA = "codeList";
	public static final int SCAN_TYPE_RESULT = 0;
	public static final int SCAN_TYPE_MULTI_CODES = 1;
	public static final int SCAN_TYPE_PRICE_CHECK = 2;
	
	private static final int REQUEST_PRICE_CHECK = 100;
	
	private int scanType;
	private ArrayList<String> scannedCodes;
	
	private String activityId;
	private String questionId;
	private String uaName;
	private String questionTitle;
	private int photoSize;
	private String fileDir;
	
	private boolean disableOperation;

	@Override
	public void readIntent() {
		// Defaults to result mode; each group of extras below is read only for its own mode, so
		// fields of the other modes stay unset.
		scanType = getIntent().getIntExtra(SCAN_TYPE_EXTRA, SCAN_TYPE_RESULT);
		
		if(scanType == SCAN_TYPE_MULTI_CODES) {
			//初始化多个编码
			scannedCodes = new ArrayList<String>();
			
			ArrayList<String> codes = getIntent().getStringArrayListExtra(CODE_LIST_EXTRA);
			scannedCodes.addAll(codes);
		}else if(scanType == SCAN_TYPE_PRICE_CHECK) {
			activityId = getIntent().getStringExtra("activity_id");
			questionId = getIntent().getStringExtra("question_id");
			// Photo size is 50 when not passed; these price-check values are only forwarded to
			// PriceCheckActivity.
			photoSize = getIntent().getIntExtra("photo_size", 50);
			uaName = getIntent().getStringExtra("ua_name");
			questionTitle = getIntent().getStringExtra("question_title");
			disableOperation = getIntent().getBooleanExtra("isDisableOperation", false);
			
			fileDir = getIntent().getStringExtra("file_dir");
		}
	}

	@Override
	public void initViews(Bundle savedInstanceState) {
		scannerView = new ZBarScannerView(this);
		setContentView(scannerView);
	}

	@Override
	public void loadData() {
	}
	
	@Override  
	public void onResume() {  
		super.onResume();
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}  
	
	@Override  
	public void onPause() {  
		super.onPause();  
		scannerView.stopCamera();
	}  
	
	@Override
	public void handleResult(Result rawResult) {
		// The preview is resumed before the code is handled so the scanner stays live for the next
		// one.
		scannerView.resumeCameraPreview(this);
		String code = rawResult.getContents();

		if(scanType == SCAN_TYPE_RESULT) {
			Intent intent = new Intent();
			intent.putExtra("result", code);
			setResult(RESULT_OK, intent);
			finish();
		}else if(scanType == SCAN_TYPE_MULTI_CODES) {
			boolean isAlreadyScanned = false;
			// A code is added only if no equal string is already in the list, so a repeat scan
			// just shows the exists toast.
			for(String scannedCode : scannedCodes) {
				if(scannedCode.equals(code)) {
					isAlreadyScanned = true;
					break;
				}
			}
			
			if(isAlreadyScanned) {
				Toast.makeText(this, R.string.the_code_is_exist, Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(this, R.string.scan_code_success, Toast.LENGTH_SHORT).show();
				scannedCodes.add(code);
			}
			
			//stay scan
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					scannerView.resumeCameraPreview(ScannerActivity.this);
				}
			}, 2000);
		}else if(scanType == SCAN_TYPE_PRICE_CHECK) {
			// Only digit-only codes count as product barcodes; any other text gets a prompt to
			// scan a bar code.
			if(!StringUtils.isDigits(code)) {
				showShortToast(getString(R.string.pls_scan_bar_code));
			}else {
				List<PriceRow> priceRows = DataSupport.where("activity_id = ? and " +
						"question_id = ? and sku_code = ?", activityId, questionId, code)
						.find(PriceRow.class);
				// Exactly one matching row is required; zero or several rows both end in the
				// not-found toast.
				if(priceRows != null && priceRows.size() == 1) {
					PriceRow priceRow = priceRows.get(0);
					// The stored row is replaced by the one PriceRowDao matches for this activity
					// and question before it is passed on.
					priceRow = PriceRowDao.getInstance().findMatchingRow(priceRow, activityId, questionId);
					
					Intent intent = new Intent(this, PriceCheckActivity.class);
					intent.putExtra("activity_id", activityId);
					intent.putExtra("question_id", questionId);
					intent.putExtra("ua_name", uaName);
					intent.putExtra("question_title", questionTitle);
					if(location != null) {
						intent.putExtra("poi_name", location);
					}
					intent.putExtra("photo_size", photoSize);
					intent.putExtra("isDisableOperation", disableOperation);
					intent.putExtra("file_dir", fileDir);
					intent.putExtra("isScan", true);
					
					intent.putExtra("priceRow", priceRow);
					startActivityForResult(intent, REQUEST_PRICE_CHECK);
				}else {
					showShortToast(getString(R.string.un_find_goods));
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// What PriceCheckActivity returns is passed straight back to the caller.
		if(requestCode == REQUEST_PRICE_CHECK) {
			setResult(resultCode, data);
			finish();
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In multi-code mode back returns RESULT_OK with every code, including those passed in,
		// instead of cancelling.
		if(scanType == SCAN_TYPE_MULTI_CODES && keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra(CODE_LIST_EXTRA, scannedCodes);
			setResult(RESULT_OK, intent);
			finish();
			
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}			
	}
}
