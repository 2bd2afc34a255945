/*
 * Reads the picture at the intent's Uri, cuts the largest centred square from it, scales it down
 * to 512 pixels when it is larger, and shows it. The crop button writes the square as a JPEG in
 * the cache directory and returns that file's Uri with RESULT_OK.
 */
package com.taldetia.college;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the picked picture (intent data) to a centred square avatar and returns the file Uri of
 * the cropped JPEG as the result data.
 */
public class CropActivity extends BaseActivity {
    private static final int AVATAR_SIZE = 512;
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        setupToolbar();
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            Bitmap source = BitmapFactory.decodeStream(in);
            int side = Math.min(source.getWidth(), source.getHeight());
            // For example, an 800x600 picture gives side 600 and a square from x 100, y 0, which
            // is then scaled to 512x512. A 300x400 picture keeps its 300x300 square.
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            cropped = side > AVATAR_SIZE ? Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true) : square;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.unableService, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.ivImage)).setImageBitmap(cropped);

        findViewById(R.id.btnCrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same file name is used each time, so each crop overwrites the previous one.
                File file = new File(getCacheDir(), "croppedAvatar.jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write keeps the screen open and sets no result.
                    return;
                }
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                finish();
            }
        });
    }
}
