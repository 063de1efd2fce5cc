/*
 * Text watcher that, after each edit, formats the text length with a string resource and passes
 * the result to the presenter for display.
 */
package tw.com.lordelia.smartdoorlock.model;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.presenter.NameLengthPresenter;

/*
 * 程式類別：NameWatcher
 */
public class NameWatcher
		implements TextWatcher {
	private final Context context;
	private final NameLengthPresenter presenter;

	public NameWatcher(@NonNull Context context, @NonNull NameLengthPresenter presenter) {
		this.context = context;
		this.presenter = presenter;
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// Left blank
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// Left blank
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// The length counts UTF-16 chars, so an emoji outside the basic plane adds two, while five
		// plain letters format the resource with 5.
		String lengthText = context.getString(R.string.text_length_counter, editable.length());
		presenter.updateLength(lengthText);
	}


}
