/*
 * Gathers a profile: head image, gender, city and signature come back from child activities
 * started for a result, while three security question rows are filled in place through a pick
 * dialog and answer fields. Each result is stored in a field and shown in its row, and
 * updateNextButton recomputes whether Next is enabled after every child result, every question
 * pick and every answer edit. Next hands the stored values to the host through
 * UserInformationListener. The host reads the question and answer pairs separately through
 * securityQuestions.
 */
package com.pribetix.emergency.activity.register

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.DialogSelectAdapter
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.HeadImageMapper
import com.pribetix.emergency.utils.dialog.DialogUtils

/**
 * Gathers head image, gender, city and signature through child activities and submits them
 * together.
 */
class UserInformationFragment : BaseFragment(), View.OnClickListener {
    /**
     * 0 means no head image has been chosen.
     */
    private var headImageId: Int = 0
    /**
     * An empty string means not chosen yet. These three are set only from child activity results.
     */
    private var gender: String = ""
    private var city: String = ""
    private var signature: String = ""
    /**
     * Set in onAttach. The host must implement UserInformationListener, or the cast there throws.
     */
    private lateinit var listener: UserInformationListener

    /**
     * The security questions are not part of this callback. The host has to call securityQuestions
     * to get them.
     */
    interface UserInformationListener {
        fun onProfileSubmit(headImageId: Int, gender: String, city: String, signature: String)
    }

    override fun getLayoutId(): Int = R.layout.fragment_user_information

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Uses requireView, so it must run only after the fragment's view exists.
     */
    override fun initData() {
        super.initData()
        requireView().findViewById<FrameLayout>(R.id.fl_head_image).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fl_gender).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.fl_city).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.fl_signature).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_next).setOnClickListener(this)
        bindQuestionViews()
    }

    /**
     * The security questions (ll_answer): each row picks one of the preset questions (no two rows
     * the same) and takes its answer. RegisterActivity stores them in the Account for "find password".
     */
    private val questionIds = arrayOf(
        Triple(R.id.fl_question1, R.id.tv_question1, R.id.ed_answer1),
        Triple(R.id.fl_question2, R.id.tv_question2, R.id.ed_answer2),
        Triple(R.id.fl_question3, R.id.tv_question3, R.id.ed_answer3)
    )

    /**
     * Each answer field rechecks Next in afterTextChanged, so the button follows every keystroke.
     */
    private fun bindQuestionViews() {
        questionIds.forEach { (flId, tvId, edId) ->
            requireView().findViewById<FrameLayout>(flId).setOnClickListener { showQuestionDialog(tvId) }
            requireView().findViewById<EditText>(edId).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    updateNextButton()
                }
            })
        }
    }

    /**
     * Reuses the shared select dialog for one question row and writes the picked item into that
     * row's TextView.
     */
    private fun showQuestionDialog(tvId: Int) {
        val questionView = requireView().findViewById<TextView>(tvId)
        // Declared before it is assigned so the item callback can dismiss the dialog it belongs
        // to.
        var dialog: Dialog? = null
        dialog = DialogUtils.createSelectDialog(requireContext(), object : DialogSelectAdapter.onDialogSelectAdapterListener {
            override fun onDialogSelectAdapterItemClick(item: String) {
                questionView.text = item
                dialog?.dismiss()
                updateNextButton()
            }
        })
        // Holds the current text of all three rows, including the row being edited.
        val chosen = questionIds.map { requireView().findViewById<TextView>(it.second).text.toString() }
        // The select dialog must contain a recyclerview backed by a DialogSelectAdapter, or this
        // non-null cast throws.
        val adapter = dialog.findViewById<RecyclerView>(R.id.recyclerview)?.adapter as DialogSelectAdapter
        // Keeps this row's own question and drops any preset already shown in another row.
        // Example: presets A, B, C, D with rows showing A, B and empty; row 1 is offered A, C, D,
        // and row 3 is offered C, D.
        adapter.setNewData(resources.getStringArray(R.array.security_questions)
            .filter { it == questionView.text.toString() || it !in chosen }.toMutableList())
        // Marks the row's current question as the selected entry.
        adapter.select = questionView.text.toString()
        dialog.show()
    }

    /** question1, answer1, question2, answer2, question3, answer3 as entered. */
    fun securityQuestions(): List<String> = questionIds.flatMap { (_, tvId, edId) ->
        listOf(
            requireView().findViewById<TextView>(tvId).text.toString(),
            requireView().findViewById<EditText>(edId).text.toString().trim()
        )
    }

    /**
     * The request code decides which field and row receive the returned extra. Cancelled results
     * and results with no data change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(data != null && resultCode == Activity.RESULT_OK) {
            if(requestCode == AppConstants.requestCodeHeadImage) {
                // A missing extra reads as 0, which leaves the head image unchosen and the preview
                // unchanged.
                headImageId = data.getIntExtra(AppConstants.keyHeadImage, 0)
                if(headImageId != 0) {
                    Glide.with(this)
                        .load(HeadImageMapper.getHeadResId(headImageId))
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(requireView().findViewById<ImageView>(R.id.iv_head_image))
                }
            } else if(requestCode == AppConstants.requestCodeGender) {
                // Stored first, so that reopening the gender screen can pass this value back to it
                // as a prefill.
                gender = data.getStringExtra(AppConstants.keyGender)
                requireView().findViewById<TextView>(R.id.tv_gender).setText(gender)
            } else if(requestCode == AppConstants.requestCodeSignature) {
                signature = data.getStringExtra(AppConstants.keySignature)
                requireView().findViewById<TextView>(R.id.tv_signature).setText(signature)
            } else if(requestCode == AppConstants.requestCodeArea) {
                city = data.getStringExtra(AppConstants.keyArea)
                requireView().findViewById<TextView>(R.id.tv_city).setText(city)
            }
        }
        // Runs after every result, including cancelled ones, so the Next state always follows the
        // current fields.
        updateNextButton()
    }

    /**
     * The host activity must implement UserInformationListener, or this cast throws
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as UserInformationListener
    }

    override fun onClick(v: View) {
        if(v == requireView().findViewById<FrameLayout>(R.id.fl_head_image)) {
            // Throws if the fragment is no longer attached to an activity.
            val intent = Intent(activity!!, HeadListActivity::class.java)
            startActivityForResult(intent, AppConstants.requestCodeHeadImage)
        } else if(v == requireView().findViewById<FrameLayout>(R.id.fl_gender)) {
            val intent = Intent(activity!!, GenderActivity::class.java)
            // Only gender and signature are passed back in to prefill their screens. Head image
            // and city start fresh each time.
            if(gender.isNotEmpty()) {
                intent.putExtra(AppConstants.keyGender, gender)
            }
            startActivityForResult(intent, AppConstants.requestCodeGender)
        } else if(v == requireView().findViewById<ConstraintLayout>(R.id.fl_city)) {
            val intent = Intent(activity!!, CountryListActivity::class.java)
            startActivityForResult(intent, AppConstants.requestCodeArea)
        } else if(v == requireView().findViewById<ConstraintLayout>(R.id.fl_signature)) {
            val intent = Intent(activity!!, SignatureActivity::class.java)
            if(signature.isNotEmpty()) {
                intent.putExtra(AppConstants.keySignature, signature)
            }
            startActivityForResult(intent, AppConstants.requestCodeSignature)
        } else if(v == requireView().findViewById<TextView>(R.id.btn_next)) {
            // Sends the current values, which may still be empty or 0 if this runs while the
            // button is disabled.
            listener.onProfileSubmit(headImageId, gender, city, signature)
        }
    }

    /**
     * Next is enabled only when headImageId is non-zero, city and gender are non-empty, and all
     * six question and answer strings are non-empty. Answers are trimmed first, so a
     * whitespace-only answer counts as empty. Example: with head image, city and gender set and
     * three questions picked, answer2 set to "  " trims to "" and keeps Next disabled.
     */
    private fun updateNextButton() {
        // The signature is optional. Only head image, city and gender gate the Next button.
        requireView().findViewById<TextView>(R.id.btn_next).isEnabled =
            (headImageId != 0 && city.isNotEmpty() && gender.isNotEmpty() && securityQuestions().all { it.isNotEmpty() })
    }
}
