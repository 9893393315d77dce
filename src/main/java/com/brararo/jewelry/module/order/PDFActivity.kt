/*
 * Shows a PDF whose URL is passed through start in the EXTRA_KEY extra. initData hands the URL to
 * OrderViewModel.loadPDF, and pdfPageLiveData delivers the bytes, which are rendered into the
 * PDFView from the first page with annotations.
 */
package com.brararo.jewelry.module.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.brararo.jewelry.config.Constant
import com.github.barteksc.pdfviewer.PDFView
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.OrderViewModel

class PDFActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_pdf) {

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    override fun initData() {
        // With no URL extra, nothing is requested and the view stays empty.
        intent.getStringExtra(Constant.EXTRA_KEY)?.let {
            viewModel.value.loadPDF(it)
        }
    }

    override fun initViewModel() {
        super.initViewModel()

        viewModel.value.pdfPageLiveData.observe(this) { data ->
            findViewById<PDFView>(R.id.pdfView)
                // 设置资源
                .fromBytes(data)
                // 打开时的初始页
                .defaultPage(0)
                // 启用注释渲染
                .enableAnnotationRendering(true)
                .load()
        }
    }

    companion object {
        fun start(context: Context, url: String) {
            val intent = Intent(context, PDFActivity::class.java)
                .putExtra(Constant.EXTRA_KEY, url)
                .singleTop()
            // Starting an activity from a non-Activity context needs the new-task flag.
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

}
