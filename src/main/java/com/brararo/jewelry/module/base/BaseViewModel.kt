/*
 * Shared ViewModel base. Subclasses run their Rx requests through applySchedulers, keep each
 * subscription in disposes, and route errors to handleThrowable, which fills showMessageLiveData.
 * ViewModelActivity and ViewModelFragment observe showMessageLiveData and loadingLiveData. The
 * class also uploads images as multipart parts and drives a one-second countdown into
 * countdownLiveData, and onCleared disposes everything it still holds.
 */
package com.brararo.jewelry.module.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brararo.jewelry.R
import com.brararo.jewelry.app.Application
import com.brararo.jewelry.entity.Upload
import com.brararo.jewelry.module.login.LoginTypeActivity
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.NetWorkError
import com.brararo.jewelry.net.base.BaseApi
import com.brararo.jewelry.net.base.Response
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.concurrent.TimeUnit

/** The server's code for a call that needs a logged-in user. */
private const val NEED_LOGIN = 401

abstract class BaseViewModel : ViewModel() {

    /**
     * Cleared as a whole in onCleared; every subscription belongs here so that none outlives the
     * ViewModel.
     */
    val disposes = CompositeDisposable()

    /** Null hides the loading popup, a text shows it. */
    val loadingLiveData = MutableLiveData<String?>()

    val showMessageLiveData = MutableLiveData<String>()

    /** Seconds left, down to 0. */
    val countdownLiveData = MutableLiveData<Int>()

    private var countdown: Disposable? = null

    /**
     * Work subscribes on the io pool and results arrive on the main thread, which setting
     * LiveData.value requires.
     */
    fun <T> applySchedulers() = ObservableTransformer<T, T> {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A NetWorkError with code 401 opens login and then shows its own msg. Any other throwable
     * shows the generic system_error string.
     */
    fun handleThrowable(e: Throwable) {
        if (e is NetWorkError) {
            if (e.code == NEED_LOGIN) {
                LoginTypeActivity.login(Application.instance)
            }
            showMessageLiveData.value = e.msg
        } else {
            showMessageLiveData.value = Application.instance.getString(R.string.system_error)
        }
    }

    fun uploadImages(paths: List<String>): Observable<Response<Upload>> =
        ApiFactory.create(BaseApi::class.java).uploadPicture(paths.map {
            val file = File(it)
            MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/*".toMediaType()))
        }.toMutableList())

    /**
     * Starting a countdown again removes the previous one from disposes, which also disposes it.
     * intervalRange emits 0 through seconds, the first at once and the rest every second, and each
     * tick is mapped to seconds minus the tick. For example, 60 gives 60, 59, down to 0, which is
     * 61 values.
     */
    fun countdownStart(seconds: Int) {
        countdown?.let { disposes.remove(it) }
        countdown = Observable.intervalRange(0, seconds + 1L, 0, 1, TimeUnit.SECONDS)
            .map { seconds - it.toInt() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { countdownLiveData.value = it }
            .also { disposes.add(it) }
    }

    override fun onCleared() {
        disposes.clear()
    }
}
