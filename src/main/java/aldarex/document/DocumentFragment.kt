/*
 * Shows one document's fiber inspection results. A view model supplies a title, a list of result
 * items and a generated report, and the fragment observes all three. When the adapter reports a
 * selection, the fragment fills a detail panel with that item's images, zone rows, conclusion and
 * identifiers, or shows the empty text when the item has no result. A switch toggles between the
 * source image and the analysis image with its layout, and tapping either image flips that switch.
 * The adapter is set in onViewCreated before the observers are attached in onActivityCreated,
 * because the list observer reads that adapter back from the RecyclerView.
 */
package aldarex.document

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.files.ViewIds
import app.viewmodel2.getViewModel
import base.BaseViewModelFragment
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.fiberscopeapp.R
import document.Document
import navigation.Navigator

class DocumentFragment :
    BaseViewModelFragment<AldarexDocumentViewModel>(){

    companion object Factory {
        /**
         * Stores the document under the "document" key, which onActivityCreated reads back; a
         * fragment built any other way has no arguments for that read.
         */
        fun newInstance(document: Document): Fragment {
            return DocumentFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("document", document)
                }
            }
        }
    }

    /**
     * Fetched lazily on first access, which happens in onActivityCreated or on a toolbar click.
     */
    override val viewModel by lazy { getViewModel(AldarexDocumentViewModel::class, null, null) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_aldarex_document, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()

        // Runs whenever the adapter reports a selection; every view lookup goes through
        // requireView, so it must only fire while the fragment's view exists.
        val listAdapter = DocumentResultAdapter(object : DocumentResultAdapter.OnListSelectedListener {
            override fun onItemSelected(selectedItem: FiberResultItem) {
                val result = selectedItem.result

                if (result != null) {
                    requireView().findViewById<ImageView>(ViewIds.analysisImage).setImageBitmap(result.analysisBitmap)
                    requireView().findViewById<ImageView>(ViewIds.sourceImage).setImageBitmap(result.sourceBitmap)

                    // Zone rows are filled only for a PASS or FAIL conclusion; any other
                    // conclusion clears the text and icon of all four rows, so rows from a
                    // previously selected item don't linger.
                    if (result.getConclusion() == FiberResult.Conclusion.FAIL
                        || result.getConclusion() == FiberResult.Conclusion.PASS
                    ) {
                        applyZoneResult(
                            requireView().findViewById<TextView>(ViewIds.zone1Text),
                            R.string.zone_a,
                            result.isPassAZone
                        )
                        applyZoneResult(
                            requireView().findViewById<TextView>(ViewIds.zone2Text),
                            R.string.zone_b,
                            result.isPassBZone
                        )
                        applyZoneResult(
                            requireView().findViewById<TextView>(ViewIds.zone3Text),
                            R.string.zone_c,
                            result.isPassCZone
                        )
                        applyZoneResult(
                            requireView().findViewById<TextView>(ViewIds.zone4Text),
                            R.string.zone_d,
                            result.isPassDZone
                        )
                    } else {
                        clearZoneText(requireView().findViewById<TextView>(ViewIds.zone1Text))
                        clearZoneText(requireView().findViewById<TextView>(ViewIds.zone2Text))
                        clearZoneText(requireView().findViewById<TextView>(ViewIds.zone3Text))
                        clearZoneText(requireView().findViewById<TextView>(ViewIds.zone4Text))
                    }

                    requireView().findViewById<TextView>(ViewIds.emptyText).visibility = View.GONE
                    requireView().findViewById<View>(ViewIds.resultLayout).visibility = View.VISIBLE

                    requireView().findViewById<TextView>(ViewIds.conclusionText).text =
                        result.getConclusionTitle(context)
                    // A null connector or tip type sets null text, so the field shows nothing.
                    requireView().findViewById<TextView>(ViewIds.connectorTypeText).text =
                        result.connectorType?.getLabel(context)
                    requireView().findViewById<TextView>(ViewIds.tipTypeText).text =
                        result.tipType?.getLabel(context)
                    requireView().findViewById<TextView>(ViewIds.analysisParamText).text = result.analysisParam?.shortName
                    requireView().findViewById<TextView>(ViewIds.labelText).text = selectedItem.label

                    requireView().findViewById<TextView>(ViewIds.jobIdText).text = result.jobID
                    requireView().findViewById<TextView>(ViewIds.cableIdText).text = result.cableID
                    requireView().findViewById<TextView>(ViewIds.fiberIdText).text = result.fiberID
                    requireView().findViewById<TextView>(ViewIds.traceIdText).text = result.traceID
                } else {
                    requireView().findViewById<ImageView>(ViewIds.analysisImage).setImageBitmap(null)
                    requireView().findViewById<ImageView>(ViewIds.sourceImage).setImageBitmap(null)
                    requireView().findViewById<TextView>(ViewIds.emptyText).visibility = View.VISIBLE
                    requireView().findViewById<View>(ViewIds.resultLayout).visibility = View.GONE
                }
            }
        })
        // updateResultList later casts this RecyclerView's adapter back to DocumentResultAdapter,
        // so it must be attached here before any results arrive.
        requireView().findViewById<RecyclerView>(ViewIds.resultList).adapter = listAdapter

        val switch = requireView().findViewById<SwitchCompat>(ViewIds.imageSwitch)
        switch.setOnCheckedChangeListener { buttonView, isChecked ->
            onSwitchChanged(buttonView, isChecked)
        }
        // Applies the switch's current state once, since the listener fires only on later changes.
        updateImageVisibility(switch.isChecked)

        // set image click listeners
        requireView().findViewById<ImageView>(ViewIds.analysisImage).setOnClickListener { this.onAnalysisImageClick(it) }
        requireView().findViewById<ImageView>(ViewIds.sourceImage).setOnClickListener { this.onSourceImageClick(it) }

        // The same adapter instance is passed so the export handler can ask which item is
        // selected.
        requireView().findViewById<LinearLayout>(ViewIds.exportButton).setOnClickListener { this.onExportClick(listAdapter, it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers are tied to viewLifecycleOwner, so they stop with the view and are registered
        // again when the view is rebuilt.
        viewModel.titleData.observe(viewLifecycleOwner, Observer {
            updateTitle(it)
        })
        viewModel.resultsData.observe(viewLifecycleOwner, Observer {
            updateResultList(it)
        })
        viewModel.pdfResultData.observe(viewLifecycleOwner, Observer {
            showDocument(it)
        })

        // Runs unless the view model holds the results already (it is new after the process was
        // gone). The argument is cast without a null check, so the fragment must be built through
        // newInstance.
        if(viewModel.resultsData.value == null) {
            val doc: Document = arguments?.getSerializable("document") as Document
            viewModel.load(doc)
        }
    }

    /**
     * Removes both the text and the end icon; the text colour set by an earlier applyZoneResult
     * stays as it was.
     */
    private fun clearZoneText(view: TextView){
        view.text = ""
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * For isPass true the zone label turns holo green with ic_pass_green_24dp at the end; for
     * false it turns holo red with ic_fail_red_24dp. The icon goes in the relative end slot (third
     * argument), which follows layout direction.
     */
    private fun applyZoneResult(view: TextView, resId: Int, isPass: Boolean){
        view.setText(resId)

        val colorResId = if (isPass) {
            android.R.color.holo_green_dark
        } else {
            android.R.color.holo_red_dark
        }

        val drawable = if (isPass) {
            R.drawable.ic_pass_green_24dp
        } else {
            R.drawable.ic_fail_red_24dp
        }
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0)

        val color = ContextCompat.getColor(view.context, colorResId)
        view.setTextColor(color)
    }

    private fun updateTitle(title: String){
        requireView().findViewById<Toolbar>(ViewIds.toolbar).title = title
    }

    /**
     * With a single item the list is hidden and only the detail panel shows it; with three items
     * the grid gets three columns, so all items sit in one row.
     */
    private fun updateResultList(data: List<FiberResultItem>){
        // Setup the result list view
        requireView().findViewById<RecyclerView>(ViewIds.resultList).visibility =
            if(data.size > 1){ View.VISIBLE }
            else{ View.GONE }

        requireView().findViewById<RecyclerView>(ViewIds.resultList).layoutManager = GridLayoutManager(context, data.size)

        // Hands the new items to the adapter, which decides what becomes selected and so drives
        // the detail panel through the listener.
        val listAdapter = requireView().findViewById<RecyclerView>(ViewIds.resultList).adapter as DocumentResultAdapter
        listAdapter.setItems(data)
    }

    /**
     * Called for each value of pdfResultData, opening the generated report through Navigator with
     * the hosting activity.
     */
    private fun showDocument(doc: Document){
        Navigator.openReportDocument(requireActivity(), doc)
    }

    private fun onSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // isChecked will be true if the switch is in the On position
        updateImageVisibility(isChecked)
    }

    /**
     * Tapping the visible analysis image turns the switch on, which through onSwitchChanged hides
     * it and shows the source image.
     */
    private fun onAnalysisImageClick(view: View){
        requireView().findViewById<SwitchCompat>(ViewIds.imageSwitch).isChecked = true
    }

    /**
     * Turning the switch off from the visible source image brings the analysis image and layout
     * back.
     */
    private fun onSourceImageClick(view: View){
        requireView().findViewById<SwitchCompat>(ViewIds.imageSwitch).isChecked = false
    }

    /**
     * Does nothing when nothing is selected, the selection has no result, or the result yields no
     * HTML; the label shown in the detail panel becomes the table's title.
     */
    private fun onExportClick(listAdapter: DocumentResultAdapter, view: View){
        val selectedItem = listAdapter.findSelectedItem()

        if(selectedItem != null && selectedItem.result != null){
            val html = selectedItem.result.getTableHTML(context)
            if(html != null){
                Navigator.openAldarexTable(view.context, requireView().findViewById<TextView>(ViewIds.labelText).text.toString(), html)
            }
        }
    }

    /**
     * On (showSource true) shows the source image and hides the analysis layout and image; off shows
     * the reverse.
     */
    private fun updateImageVisibility(showSource: Boolean) {
        requireView().findViewById<LinearLayout>(ViewIds.analysisLayout).setVisibility(if (showSource) View.GONE else View.VISIBLE)
        requireView().findViewById<ImageView>(ViewIds.analysisImage).setVisibility(if (showSource) View.GONE else View.VISIBLE)
        requireView().findViewById<ImageView>(ViewIds.sourceImage).setVisibility(if (showSource) View.VISIBLE else View.GONE)
    }

    /**
     * The menu is cleared before inflating, so rebuilding the view doesn't add the same items
     * twice.
     */
    private fun setupToolbar(){
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onNavigationClick(it) }

        requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.clear()
        requireView().findViewById<Toolbar>(ViewIds.toolbar).inflateMenu(R.menu.menu_scope_document)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setOnMenuItemClickListener { onMenuItemClick(it) }
    }

    private fun onNavigationClick(view: View){
        // RESULT_OK is set only once the view model has created a report; the activity finishes
        // either way.
        if(viewModel.reportCreated) {
            activity?.setResult(Activity.RESULT_OK)
        }

        activity?.finish()
    }

    /**
     * The generated report arrives later through pdfResultData, not here; every branch returns
     * false, so the click is reported as not consumed.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean{
        return when (item.itemId){
            R.id.generatePdf -> {
                viewModel.generatePdf()
                false
            }
            else -> false
        }
    }
}
