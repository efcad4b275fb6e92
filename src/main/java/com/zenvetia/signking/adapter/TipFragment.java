/*
 * Shows one image, loaded from an asset path, inside a bare ImageView. The path is held both in a
 * field and in the fragment arguments under the key "path". onCreateView falls back to the
 * arguments when the field is empty.
 */
package com.zenvetia.signking.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvetia.signking.util.CommonUtility;

public class TipFragment extends Fragment
{
    private String mPath;

    public static TipFragment newInstance(String path) {
        TipFragment f = new TipFragment();
        // The path is also kept in the arguments, so a fragment the system recreates has it too.
        f.setPath(path);
        return f;
    }

    public void setPath(String path)
    {
        mPath = path;
        Bundle args = new Bundle();
        args.putString("path", path);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        ImageView imageView = new ImageView(getActivity());
        if (mPath == null && getArguments() != null) {
            mPath = getArguments().getString("path");
        }
        // A fresh bitmap is decoded every time the view is created, including each time the page
        // is rebuilt.
        Bitmap bm = CommonUtility.loadBitmapFromAsset(getActivity(), mPath, 2);
        imageView.setImageBitmap(bm);
        return imageView;
    }
}
