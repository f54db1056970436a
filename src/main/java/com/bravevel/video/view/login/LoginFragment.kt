/*
 * Runs the login screen. When the view is created, it first checks for a stored access token and,
 * if one is found, opens VideoListActivity and finishes the host activity. It then wires observers
 * on a view model shared with the host activity, and sets up the password toggle and the login
 * button. The login button validates the form, shows progress and calls viewModel.login. The
 * results come back through three LiveData streams: errors hide progress and show a toast, a
 * stored user saves its access token, and loginSuccess opens the video list.
 */
package com.bravevel.video.view.login

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.model.User
import com.bravevel.video.utils.SharePreferenceUtils
import com.bravevel.video.utils.Utils
import com.bravevel.video.view.list.VideoListActivity

class LoginFragment : BaseFragment() {

    /**
     * Scoped to the host activity rather than this fragment, so the same instance and its LiveData
     * state persist across fragment view recreation while the activity lives.
     */
    private val viewModel by activityViewModels<LoginViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The token check comes before control setup, so an existing session goes to the video
        // list before any observer or listener is attached.
        checkToken()
        initControls()
    }

    private fun checkToken() {
        // Does nothing when the fragment has no context; a missing or empty token leaves the user
        // on the login screen.
        context?.also { ctx ->
            val accessToken = SharePreferenceUtils().get("ACCESS_TOKEN", String::class.java)
            if (!accessToken.isNullOrEmpty()) {
                startActivity(Intent(ctx, VideoListActivity::class.java))
                activity?.finish()
            }
        }
    }

    private fun initControls() {
        // All wiring is skipped when there is no activity; observers use viewLifecycleOwner so
        // they stop when this view is destroyed.
        activity?.also { ac ->

            viewModel.errorViewModel.observe(viewLifecycleOwner, Observer {
                // Progress is hidden on every error emission, but a toast appears only for a
                // non-empty message.
                hideProgress(ac as BaseActivity)
                if (!it.isNullOrEmpty())
                    Toast.makeText(ac, it, Toast.LENGTH_LONG).show()
            })
            // No observer is attached when the repository returns null; a non-null user emitted
            // from local storage persists its access token, which is what checkToken reads on the
            // next launch.
            viewModel.getUser()?.observe(viewLifecycleOwner, object : Observer<User?> {
                override fun onChanged(user: User?) {
                    if (user != null) {
                        hideProgress(ac as BaseActivity)
                        SharePreferenceUtils().put("ACCESS_TOKEN", user.accessToken)
                    }
                }
            })

            viewModel.loginSuccess.observe(
                viewLifecycleOwner,
                Observer {
                    // The view model seeds this with false, so the initial emission is ignored and
                    // only a posted true navigates.
                    if (it != null && it) {
                        this.startActivity(Intent(ac, VideoListActivity::class.java))
                        ac.finish()
                    }
                })

            // Starts masked; the toggle below compares against the exact flag combinations set
            // here.
            requireView().findViewById<EditText>(R.id.etPassword)?.inputType =
                (InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD)
            // Toggles the password field between hidden and visible text
            requireView().findViewById<ImageView>(R.id.imgShow)?.apply {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Only the exact visible-password combination switches back to masked with
                        // the hide icon; any other inputType, including the initial masked one,
                        // becomes visible with the show icon.
                        if (requireView().findViewById<EditText>(R.id.etPassword)?.inputType == (InputType.TYPE_CLASS_TEXT or
                                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        ) {
                            requireView().findViewById<EditText>(R.id.etPassword)?.inputType =
                                (
                                        InputType.TYPE_CLASS_TEXT or
                                                InputType.TYPE_TEXT_VARIATION_PASSWORD)
                            requireView().findViewById<ImageView>(R.id.imgShow)
                                .setImageResource(R.drawable.ic_hide_password)
                        } else {
                            requireView().findViewById<EditText>(R.id.etPassword)?.inputType =
                                (InputType.TYPE_CLASS_TEXT or
                                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                            requireView().findViewById<ImageView>(R.id.imgShow)
                                .setImageResource(R.drawable.ic_show_password)
                        }
                    }
                })
            }
            requireView().findViewById<Button>(R.id.btnLogin)?.apply {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // A null or empty result means every field check passed.
                        val errorMes = checkValidationLogin()
                        if (errorMes.isNullOrEmpty()) {
                            showProgress(ac as BaseActivity)
                            val username = requireView()
                                .findViewById<EditText>(R.id.etMail)?.text
                                .toString()
                            val password = requireView()
                                .findViewById<EditText>(R.id.etPassword)?.text
                                .toString()
                            viewModel.login(
                                User(username, password)
                            )
                        } else {
                            // Validation runs again only to fetch the message; it returns the same
                            // fixed text that errorMes held.
                            Toast.makeText(ac, checkValidationLogin(), Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
        }
    }

    /**
     * Checks etMail non-empty, then etPassword non-empty, then Utils.emailValidation on the etMail
     * text; the first failing check returns the same fixed message, and null means valid. For
     * example, a filled mail field with an empty password returns the message without checking the
     * email format.
     */
    private fun checkValidationLogin(): String? {
        val username = requireView().findViewById<EditText>(R.id.etMail)?.text
        if (!username.isNullOrEmpty()) {
            val password = requireView().findViewById<EditText>(R.id.etPassword)?.text
            if (!password.isNullOrEmpty()) {
                val email = requireView().findViewById<EditText>(R.id.etMail)?.text.toString()
                if (!Utils.emailValidation(email)) {
                    return "\u30ed\u30b0\u30a4\u30f3\u3067\u304d\u306a\u3044"
                }
            } else {
                return "\u30ed\u30b0\u30a4\u30f3\u3067\u304d\u306a\u3044"
            }
        } else {
            return "\u30ed\u30b0\u30a4\u30f3\u3067\u304d\u306a\u3044"
        }
        return null
    }
}
