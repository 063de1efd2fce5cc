/*
 * Reports the outcome of an admin password reset through the inherited result value.
 */
package tw.com.lordelia.smartdoorlock.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;

import tw.com.lordelia.smartdoorlock.enumerations.Result;

public final class ResetAdminPasswordViewModel extends BaseViewModel {

    public ResetAdminPasswordViewModel(@NonNull Application application) {
        super(application);
    }

    public void transmitAdminPassword(@NonNull String text){
        setResult(Result.SUCCESS);
    }

    /**
     * Maps true to Result.SUCCESS and false to Result.ERROR; a null Boolean throws on unboxing.
     */
    public void setTransmitResult(@NonNull Boolean result) {
        setResult(result ? Result.SUCCESS : Result.ERROR);
    }


}
