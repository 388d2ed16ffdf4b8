/*
 * Each subscription builds the picker intent and hands it, with its emitter, to a new
 * PickerFragment through plain fields rather than arguments, so only an instance created here can
 * report back. The fragment is added on the main thread, and commitNowAllowingStateLoss runs its
 * onCreate at once, which starts the picker. onActivityResult then removes the fragment and
 * finishes the emitter.
 */
package com.marchinram.rxgallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Stand-in for RxGallery, which isn't served: opens the system picker (ACTION_GET_CONTENT) from a
 * headless fragment added to the activity, and emits the chosen Uris as one list on the main
 * thread, then completes. A cancelled pick, or one with no Uri, completes without a value.
 */
public class RxGallery {

    public enum MimeType {
        IMAGE("image/*"),
        VIDEO("video/*");

        final String type;

        MimeType(String type) {
            this.type = type;
        }
    }

    static final int REQUEST_CODE = 0x4752;
    private static final String FRAGMENT_TAG = "RxGalleryPicker";

    public static Observable<List<Uri>> gallery(final Activity activity, final boolean multiple, final MimeType... mimeTypes) {
        return Observable.create(new ObservableOnSubscribe<List<Uri>>() {
            @Override
            public void subscribe(final ObservableEmitter<List<Uri>> emitter) {
                Runnable open = new Runnable() {
                    @Override
                    public void run() {
                        String[] types = new String[mimeTypes.length];
                        for (int i = 0; i < mimeTypes.length; i++) {
                            types[i] = mimeTypes[i].type;
                        }
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(types.length == 1 ? types[0] : "*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);

                        PickerFragment fragment = new PickerFragment();
                        fragment.emitter = emitter;
                        fragment.pickIntent = intent;
                        activity.getFragmentManager().beginTransaction()
                                .add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
                    }
                };
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    open.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(open);
                }
            }
        });
    }

    /**
     * Starts the picker when created and removes itself once the result is in. One restored by the
     * system has lost its subscriber and removes itself at once.
     */
    public static class PickerFragment extends Fragment {

        ObservableEmitter<List<Uri>> emitter;
        Intent pickIntent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (emitter == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            startActivityForResult(pickIntent, REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || emitter == null) {
                return;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<Uri> uris = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK && data != null) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        if (clipData.getItemAt(i).getUri() != null) {
                            uris.add(clipData.getItemAt(i).getUri());
                        }
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            if (!uris.isEmpty()) {
                emitter.onNext(uris);
            }
            emitter.onComplete();
        }
    }
}
