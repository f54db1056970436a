/*
 * Hosts the option list for one setting type and closes itself once an option is picked. The type
 * arrives through the arguments written by newInstance. The adapter and this fragment share the
 * activity-scoped SettingsViewModel, and the adapter's onChoose signal drives the delayed pop of
 * the back stack.
 */
package com.bravevel.video.view.settings

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.bravevel.video.R
import com.bravevel.video.base.BaseFragment

class DetailSettingsFragment : BaseFragment(){

    private val viewModel: SettingsViewModel by activityViewModels()
    private lateinit var type: SettingsType

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_detail_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAdapter()
    }

    private fun initAdapter() {
        context?.let { ctx->
            // After a choice is made, reset the flag and close this screen shortly after
            viewModel.onChoose.observe(viewLifecycleOwner, Observer {
                if (it == true){
                    Handler().postDelayed({
                        // Cleared before leaving because the view model outlives this fragment and
                        // LiveData replays its latest value to new observers; a stale true would
                        // otherwise close the next detail screen right away.
                        viewModel.onChoose.postValue(false)
                        activity?.supportFragmentManager?.popBackStack()
                    }, 200)
                }
            })
            // The cast needs a non-null argument, so this fragment must be created through
            // newInstance.
            type = arguments?.get(SETTING_TYPE) as SettingsType
            val adapter = DetailSettingAdapter(ctx, type, viewModel)
            requireView().findViewById<RecyclerView>(R.id.rvSettings).adapter = adapter

            requireView().findViewById<ImageView>(R.id.icBack)?.setOnClickListener {
                activity?.supportFragmentManager?.popBackStack()
            }
        }
    }

    companion object {
        private const val SETTING_TYPE = "SETTING_TYPE"

        /**
         * Storing the enum as a Serializable argument lets the type survive fragment recreation,
         * since fragment arguments are saved and restored with it.
         */
        fun newInstance(type: SettingsType): DetailSettingsFragment {
            val fragment =
                DetailSettingsFragment()
            val bundle = Bundle()
            bundle.putSerializable(SETTING_TYPE, type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
