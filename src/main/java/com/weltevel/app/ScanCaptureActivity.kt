/*
 * Reuses the barcode library's capture screen unchanged as this app's activity.
 */
package com.weltevel.app

import com.journeyapps.barcodescanner.CaptureActivity

class ScanCaptureActivity : CaptureActivity()
