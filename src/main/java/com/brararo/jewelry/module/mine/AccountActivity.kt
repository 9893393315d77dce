/*
 * Lets the user edit their nickname and avatar. initData fetches the profile into mineData, which
 * fills the form. Tapping the avatar asks for storage and camera permissions and then opens the
 * Matisse picker. The picked paths are uploaded, and the returned URL is kept in
 * mineData.uploadAvatar. Save copies the nickname into mineData and sends it with editMyInfo, and
 * a true result closes the screen. mineData is the shared state that every step reads or changes.
 */
package com.brararo.jewelry.module.mine

import android.Manifest
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.mine.MineData
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.loadCircleImage
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.MineViewModel
import com.zhihu.matisse.Matisse
import com.brararo.jewelry.utils.MatisseUtils

class AccountActivity : ViewModelActivity<MineViewModel>(R.layout.activity_account) {

    /**
     * This stays null until myInfoData delivers. Writes through ?. are skipped while it is null.
     */
    private var mineData: MineData? = null

    /**
     * onActivityResult matches on this code to send picked images to the upload.
     */
    val requestCodeAvatar = 1001

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AccountActivity::class.java).singleTop())
        }
    }

    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initViewModel() {
        super.initViewModel()

        viewModel.value.myInfoData.observe(this, {
            mineData = it
            setData()
        })

        viewModel.value.premisesPermitsLiveData.observe(this, {
            // Only the first returned URL is used. It is null when the url list is null.
            val avatarPath = it.url?.get(0)

            mineData?.uploadAvatar = avatarPath
            // Save can become enabled here with no text change, because a new uploadAvatar counts
            // toward canSave.
            findViewById<Button>(R.id.btn_account_save).isEnabled = canSave()

            val imgAccountAvatar = findViewById<ImageView>(R.id.img_account_avatar)
            // The upload path gets Constant.baseUrl in front of it. The profile avatar in setData
            // is loaded as given.
            imgAccountAvatar.loadCircleImage(Constant.baseUrl + avatarPath)
        })

        viewModel.value.editInfoData.observe(this, {
            // A false result leaves the form open so the user can retry.
            if(it) finish()
        })
    }

    override fun initUI() {
        val etAccountNick = findViewById<EditText>(R.id.et_account_nick)
        etAccountNick.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Save is re-checked when the nickname text changes and after an avatar upload.
                findViewById<Button>(R.id.btn_account_save).isEnabled = canSave()
            }
        })

        findViewById<RelativeLayout>(R.id.rl_account_avatar).setOnClickListener {
            getPermission(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), {
                    MatisseUtils.selectPicture(this, requestCodeAvatar, true, 1)
                }, {
                    toast(R.string.permission_deny)
                }
            )
        }

        findViewById<Button>(R.id.btn_account_save).setOnClickListener {
            // The nickname is read only at save time. Typing on its own does not change mineData.
            mineData?.nickname=findViewById<EditText>(R.id.et_account_nick).text.toString()
            viewModel.value.editMyInfo(mineData)
        }
    }

    override fun initData() {
        viewModel.value.getMyInfo()
    }

    private fun setData() {
        // This runs on each profile delivery and replaces whatever the user has typed.
        findViewById<EditText>(R.id.et_account_nick).setText(mineData?.nickname ?: "")
        mineData?.avatar?.let{
            findViewById<ImageView>(R.id.img_account_avatar).loadCircleImage(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancelled picker, is ignored.
        when (resultCode) {
            RESULT_OK -> {
                Matisse.obtainPathResult(data)?.let {
                    // An empty path list becomes null, so no upload is started for it.
                    if (it.isNotEmpty()) it else null
                }?.let {
                    when (requestCode) {
                        requestCodeAvatar -> {
                            viewModel.value.uploadPremises(list = it)
                        }
                        else -> {
                        }
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Save needs a non-empty nickname and either an existing avatar or a non-blank uploaded one.
     * For example, nickname "Ann" with no avatar but uploadAvatar "a.png" gives true. An empty
     * nickname gives false in every case. It also gives false while mineData is null.
     */
    private fun canSave(): Boolean {
        return !findViewById<EditText>(R.id.et_account_nick).text.isNullOrEmpty() && (!mineData?.avatar.isNullOrEmpty() || !mineData?.uploadAvatar.isNullOrBlank())
    }
}
