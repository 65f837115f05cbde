package project.iobird.menutiumandroid;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Custom capture screen to scan Barcodes.
 *
 */
public class CaptureActivityPortrait extends CaptureActivity {

}
