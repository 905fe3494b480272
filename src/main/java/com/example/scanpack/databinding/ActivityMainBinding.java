/*
 * Binds the views of the activity_main layout to typed fields, so callers do not have to look them
 * up one by one. The inflate overloads build the view tree and pass its root to bind. bind finds
 * each of the nine required children by ID in a fixed order and fails with the resource name of
 * the first one it cannot find. The ScrollView root and the children are final fields set once by
 * the private constructor, and getRoot returns the root for display.
 */
package com.example.scanpack.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.scanpack.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Comes from the view given to bind, which casts it to ScrollView only after every child
     * lookup has succeeded.
     */
    private final ScrollView rootView;

    public final Button buttonCapture;
    public final Button buttonSave;
    public final Button buttonScan;
    public final EditText editNote;
    public final EditText editProduct;
    public final EditText editWaybill;
    public final LinearLayout photoContainer;
    public final TextView photoCounter;
    public final TextView textStatus;

    /**
     * Private, so instances come only from bind, which passes only non-null views.
     */
    private ActivityMainBinding(
        ScrollView rootView,
        Button buttonCapture,
        Button buttonSave,
        Button buttonScan,
        EditText editNote,
        EditText editProduct,
        EditText editWaybill,
        LinearLayout photoContainer,
        TextView photoCounter,
        TextView textStatus) {
        this.rootView = rootView;
        this.buttonCapture = buttonCapture;
        this.buttonSave = buttonSave;
        this.buttonScan = buttonScan;
        this.editNote = editNote;
        this.editProduct = editProduct;
        this.editWaybill = editWaybill;
        this.photoContainer = photoContainer;
        this.photoCounter = photoCounter;
        this.textStatus = textStatus;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflated tree is created detached, and no container is used when
        // building it.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attach set to false even when attachToParent is true, then adds the view
        // itself, so root is always the inflated layout and never the parent. Passing parent still
        // lets the inflater size the root for that container.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id is reassigned before each lookup, so on failure it still holds the ID that was not
        // found. For example, if editNote is absent, id equals R.id.editNote when control reaches
        // the throw.
        int id = R.id.buttonCapture;
        Button buttonCapture = ViewBindings.findChildViewById(rootView, id);
        if (buttonCapture != null) {
            id = R.id.buttonSave;
            Button buttonSave = ViewBindings.findChildViewById(rootView, id);
            if (buttonSave != null) {
                id = R.id.buttonScan;
                Button buttonScan = ViewBindings.findChildViewById(rootView, id);
                if (buttonScan != null) {
                    id = R.id.editNote;
                    EditText editNote = ViewBindings.findChildViewById(rootView, id);
                    if (editNote != null) {
                        id = R.id.editProduct;
                        EditText editProduct = ViewBindings.findChildViewById(rootView, id);
                        if (editProduct != null) {
                            id = R.id.editWaybill;
                            EditText editWaybill = ViewBindings.findChildViewById(rootView, id);
                            if (editWaybill != null) {
                                id = R.id.photoContainer;
                                LinearLayout photoContainer = ViewBindings.findChildViewById(rootView, id);
                                if (photoContainer != null) {
                                    id = R.id.photoCounter;
                                    TextView photoCounter = ViewBindings.findChildViewById(rootView, id);
                                    if (photoCounter != null) {
                                        id = R.id.textStatus;
                                        TextView textStatus = ViewBindings.findChildViewById(rootView, id);
                                        if (textStatus != null) {
                                            // The cast throws ClassCastException if the layout's
                                            // root is not a ScrollView.
                                            return new ActivityMainBinding(
                                                (ScrollView) rootView,
                                                buttonCapture,
                                                buttonSave,
                                                buttonScan,
                                                editNote,
                                                editProduct,
                                                editWaybill,
                                                photoContainer,
                                                photoCounter,
                                                textStatus);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns the numeric ID into its
        // resource name so that the message names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
