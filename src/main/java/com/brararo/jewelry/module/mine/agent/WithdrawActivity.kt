/*
 * Runs the withdrawal request screen: it loads a withdrawal preview and the user's bank cards
 * through AgentViewModel, then fills the balances and the allowed methods from the preview. The
 * user picks one of three methods, types an amount that is reshaped as it is typed and turned into
 * an estimated payout, and, for bank withdrawals, picks a card from the list. confirm checks the
 * amount against the preview's limits and the chosen method's binding flag. When that method is
 * unbound it opens a bind screen or WeChat login; otherwise it submits the request. Results from
 * the view models update the cached preview's binding flags, refresh the card list, or close the
 * screen on success.
 */
package com.brararo.jewelry.module.mine.agent

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.mine.BankData
import com.brararo.jewelry.entity.mine.Withdraw
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.getDividerDecoration
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.utils.ThirdLoginUtils
import com.brararo.jewelry.viewmodel.AgentViewModel
import com.brararo.jewelry.viewmodel.MineViewModel
import com.brararo.jewelry.widget.TitleBar
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * 提现申请
 */
class WithdrawActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_withdraw) {

    companion object {
        /**
         * 提现申请
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, WithdrawActivity::class.java).singleTop())
        }
    }

    /**
     * Formats amounts for display with Chinese grouping, at least two decimals and half-up
     * rounding, and is built on first use.
     */
    private val format: NumberFormat by lazy {
        val instance = NumberFormat.getNumberInstance(Locale.CHINA)
        instance.roundingMode = RoundingMode.HALF_UP
        instance.minimumFractionDigits = 2
        instance
    }

    /**
     * Created with the activity, so initRecyclerView and confirm share the same instance and the
     * same selection.
     */
    private val bankAdapter: BankAdapter = BankAdapter(R.layout.item_bank)

    /**
     * Exposed as a Lazy for the base class, so code here reads it through viewModel.value.
     */
    override val viewModel: Lazy<AgentViewModel> = viewModels<AgentViewModel>()
    private val mineViewModel: MineViewModel by viewModels()

    override fun initUI() {

        findViewById<TitleBar>(R.id.titleBar).setRightClickListener {
            WithdrawRecordActivity.startActivity(this)
        }

        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            confirm()
        }
        initUIWithdraw()
        initRecyclerView()

        findViewById<EditText>(R.id.etMoney).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Each insert or delete on s below fires this watcher again, so the later checks rerun
            // on the edited text.
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tvPredict).text = "预计到账0元"
                    return
                }
                // Drops one leading zero per pass; for example, 005 becomes 05.
                if (s.startsWith("00")) {
                    s.delete(0, 1)
                }
                // keep at most two decimal places, prefix a leading '.' with 0
                val index = s.indexOf('.')
                if (index == 0) {
                    s.insert(0, "0")
                } else if (index > 0) {
                    // Example: 1.234 has index 1 and lastIndex 4, and since 3 < 4 the trailing 4
                    // is removed, leaving 1.23.
                    if (index + 2 < s.lastIndex) {
                        s.delete(s.lastIndex, s.length)
                    }
                }

                // The estimate is shown only once the preview with a rate has loaded. The rate is
                // a percentage: an amount of 100 at rate 6 shows 94.00.
                viewModel.value.withdrawLiveData.value?.withdrawalRate?.let {
                    val rate = it.toDouble()
                    val withdrawMoney = s.toString().toDouble()
                    findViewById<TextView>(R.id.tvPredict).text =
                        "预计到账${(withdrawMoney * (100 - rate) / 100).toString().currency(format)}元"
                }
            }

        })
    }

    private fun initRecyclerView() {
        with(findViewById<RecyclerView>(R.id.recyclerView)) {
            this.adapter = bankAdapter
            addItemDecoration(getDividerDecoration(R.color.app_line, 0.5f, 0, 0))
        }

        // Selecting a row only moves selectedPosition, and the adapter's setter triggers the
        // redraw.
        bankAdapter.setOnItemClickListener { _, _, position ->
            bankAdapter.selectedPosition = position
        }
    }

    private fun initUIWithdraw() {

        // The three method buttons act as one toggle group: tapping selects or clears a button,
        // selecting one clears the other two, and the card list shows only after the bank button
        // is tapped.
        findViewById<TextView>(R.id.tvAli).setOnClickListener {
            findViewById<LinearLayout>(R.id.bankLl).visibility = View.GONE
            findViewById<TextView>(R.id.tvAli).let {
                it.isSelected = !it.isSelected
                if (it.isSelected) {
                    findViewById<TextView>(R.id.tvWx).isSelected = false
                    findViewById<TextView>(R.id.tvBank).isSelected = false
                }
            }
        }
        findViewById<TextView>(R.id.tvWx).setOnClickListener {
            findViewById<LinearLayout>(R.id.bankLl).visibility = View.GONE
            findViewById<TextView>(R.id.tvWx).let {
                it.isSelected = !it.isSelected
                if (it.isSelected) {
                    findViewById<TextView>(R.id.tvAli).isSelected = false
                    findViewById<TextView>(R.id.tvBank).isSelected = false
                }
            }
        }
        findViewById<TextView>(R.id.tvBank).setOnClickListener {
            findViewById<LinearLayout>(R.id.bankLl).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvBank).let {
                it.isSelected = !it.isSelected
                if (it.isSelected) {
                    findViewById<TextView>(R.id.tvAli).isSelected = false
                    findViewById<TextView>(R.id.tvWx).isSelected = false
                }
            }
        }

        // This button is shown only while fewer than five cards are listed (see the bank-list
        // observer).
        findViewById<TextView>(R.id.addBankTv).setOnClickListener {
            BankBindActivity.startActivity(this)
        }

    }

    private fun fillUI(item: Withdraw) {
        findViewById<TextView>(R.id.tvWithdrawTotal).text =
            getString(R.string.price_format, item.money?.currency(format))

        findViewById<TextView>(R.id.otherProfitAmountTv).text = getString(R.string.price_format,
            item.profit_money?.currency(format))

        findViewById<TextView>(R.id.otherProfitDayTv).text = getString(R.string.other_profit_day, item.day)

        // Only makes the listed method buttons visible; codes other than 1, 2 and 3 are ignored,
        // and nothing here hides a button.
        item.withdrawal_type?.forEach {
            when (it) {
                "1" -> findViewById<TextView>(R.id.tvAli).visibility = View.VISIBLE
                "2" -> findViewById<TextView>(R.id.tvWx).visibility = View.VISIBLE
                "3" -> findViewById<TextView>(R.id.tvBank).visibility = View.VISIBLE
            }
        }
    }

    override fun initData() {
        // Both results arrive through LiveData observed in initViewModel rather than as return
        // values.
        viewModel.value.withdrawalPreview()
        viewModel.value.getBankList()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.subscribeChange()
        mineViewModel.subscribeWeChatBind()

        mineViewModel.bindLiveData.observe(this, Observer<Boolean> {
            // Any emission marks the cached preview as WeChat-bound, so the next confirm submits
            // instead of starting WeChat login. The preview is changed in place and not reposted,
            // so fillUI does not rerun.
            viewModel.value.withdrawLiveData.value?.let { it.isBindWechat = true }
        })

        viewModel.value.withdrawLiveData.observe(this, Observer<Withdraw> {
            fillUI(it)
        })

        viewModel.value.withdrawStateLiveData.observe(this, Observer<Any> {
            // Values that are not Int are ignored, and codes other than 1, 3 and 4 fall through
            // the when with no effect.
            val type = it as? Int ?: return@Observer

            when(type) {
                1 -> {
                    viewModel.value.withdrawLiveData.value?.let { it.isBindAliPay = true }
                }
                // Marks bank binding as done and reloads the cards so the new one can be chosen.
                3 -> {
                    viewModel.value.withdrawLiveData.value?.let { it.isBindBank = true }
                    viewModel.value.getBankList()
                }
                4 -> {
                    toast("提现申请成功")
                    finish()
                    viewModel.value.withdrawLiveData.value?.let { it.isBindBank = true }
                }
            }
        })

        viewModel.value.bankListLiveData.observe(this, Observer<List<BankData>> {
            bankAdapter.setNewInstance(it.toMutableList())
            // At most five cards are allowed: the add-card button hides once the list holds five
            // or more.
            if (bankAdapter.data.size < 5) {
                findViewById<TextView>(R.id.addBankTv).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.addBankTv).visibility = View.GONE
            }
        })
    }

    fun confirm() {
        //提现方式
        val withdrawType = when {
            findViewById<TextView>(R.id.tvAli).isSelected -> "1"
            findViewById<TextView>(R.id.tvWx).isSelected -> "2"
            findViewById<TextView>(R.id.tvBank).isSelected -> "3"
            else -> "0"
        }
        if (withdrawType == "0") {
            toast("请选择提现方式")
            return
        }
        //提现金额
        val money = findViewById<EditText>(R.id.etMoney).text.toString().trim()
        if (money.isEmpty()) {
            toast(getString(R.string.withdraw_hint))
            return
        }
        val withdrawMoney = money.toDouble()
        // If the preview has not loaded, the apply block is skipped and confirm does nothing.
        viewModel.value.withdrawLiveData.value?.apply {
            // A null minimum counts as 0, so any non-negative amount passes; a null maximum also
            // counts as 0, so any positive amount fails the next check.
            if (withdrawMoney < (withdrawalMin ?: 0.0)) {
                toast("提现单笔下限金额为${withdrawalMin}")
                return
            }
            if (withdrawMoney > (withdrawalMax ?: 0.0)) {
                toast("提现单笔上限金额为${withdrawalMax}")
                return
            }
            // The flags are compared with == false, so a null flag lets the request go ahead
            // rather than opening a bind step.
            if (withdrawType == "3" && isBindBank == false) {
                BankBindActivity.startActivity(this@WithdrawActivity)
                return
            }
            if (withdrawType == "1" && isBindAliPay == false) {
                AliBindActivity.startActivity(this@WithdrawActivity)
                return
            }
            if (withdrawType == "2" && isBindWechat == false) {
                // Starts WeChat login instead of submitting, and the user must tap confirm again
                // afterwards.
                ThirdLoginUtils.wxLogin(this@WithdrawActivity)
                return
            }
            if (withdrawType == "3") {
                // Uses the adapter's selected row, which starts at 0. If no card is listed there or
                // it has no id, nothing is sent.
                val item = bankAdapter.getItemOrNull(bankAdapter.selectedPosition)
                item?.id?.run {
                    viewModel.value.withdrawal(withdrawMoney.toString(), withdrawType, this)
                }
            } else {
                // Non-bank methods send an empty card id.
                viewModel.value.withdrawal(withdrawMoney.toString(), withdrawType, "")
            }
        }
    }
}
