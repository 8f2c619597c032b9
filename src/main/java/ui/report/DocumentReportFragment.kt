/*
 * Shows a report document as a scrollable PDF with its title in the toolbar. newInstance stores
 * the document in the fragment arguments. onViewCreated hands it to the view model only when no
 * bytes are held yet. onActivityCreated then observes the view model's title and contents, feeding
 * the bytes into the PDFView. The page on screen is saved with the instance state and becomes the
 * default page when the bytes are bound again after recreation.
 */
package ui.report

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import base.BaseViewModelFragment
import com.github.barteksc.pdfviewer.PDFView
import com.selnovio.fiberscopeapp.R
import document.Document
import document.ReportDocument
import org.koin.androidx.viewmodel.ext.android.viewModel

class DocumentReportFragment : BaseViewModelFragment<ReportDocumentViewModel>() {
    companion object Factory {
        /**
         * The document is stored under "document", and onViewCreated reads it back as a
         * ReportDocument. A Document of any other type therefore fails there rather than here.
         */
        fun newInstance(document: Document): Fragment {
            val fragment = DocumentReportFragment()
            val bundle = Bundle()
            bundle.putSerializable("document", document)
            fragment.arguments = bundle
            return fragment
        }
    }

    override val viewModel: ReportDocumentViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_document_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()

        // Loads unless the view model holds the bytes already: after a configuration change the
        // retained view model re-delivers them, after the process was gone it has none.
        if (viewModel.contentsLiveData.value == null) {
            // From API 33 the typed getSerializable is used; earlier versions use the untyped call
            // with a cast.
            val document = if (Build.VERSION.SDK_INT >= 33) {
                requireArguments().getSerializable("document", ReportDocument::class.java)
            } else {
                requireArguments().getSerializable("document") as ReportDocument
            }
            // The typed call returns null when the key is absent or holds another type, so the
            // assertion throws in those cases.
            viewModel.loadDocument(document!!)
        }
    }

    private fun setupToolbar() {
        val toolbarView = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbarView.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbarView.setNavigationOnClickListener { v->
            onNavigateBack(v)
        }
        toolbarView.inflateMenu(R.menu.empty)
    }

    private fun onNavigateBack(view: View) {
        (activity as Activity).onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so a recreated view reopens on the same page; read back in onBytesLoaded. A
        // fragment on the back stack has no view, and so no page.
        view?.let { outState.putInt("current_page", it.findViewById<PDFView>(R.id.pdfView).currentPage) }
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both observers are bound to the view lifecycle, so they are removed with the view and a
        // recreated view gets fresh ones. A new observer receives the value already held, which is
        // how retained bytes reach a new view.
        viewModel.titleLiveData.observe(viewLifecycleOwner) { t ->
            bindTitle(t)
        }
        viewModel.contentsLiveData.observe(viewLifecycleOwner) { t ->
            onBytesLoaded(savedInstanceState, t)
        }
    }

    private fun bindTitle(t: String) {
        requireView().findViewById<Toolbar>(R.id.toolbar).title = t
    }

    private fun onBytesLoaded(savedInstanceState: Bundle?, bytes: ByteArray) {
        // The bundle is the one captured in onActivityCreated. Without saved state, as on first
        // opening, the page is 0, the first page.
        val currentPage = savedInstanceState?.getInt("current_page", 0) ?: 0
        val configurator = requireView().findViewById<PDFView>(R.id.pdfView).fromBytes(bytes)
        configurePdfView(configurator, currentPage)
    }

    /**
     * Pages are swiped sideways with 8 units of spacing between them, opening at currentPage.
     */
    private fun configurePdfView(configurator: PDFView.Configurator, currentPage: Int) {
        configurator
            .defaultPage(currentPage)
            .enableSwipe(true)
            .swipeHorizontal(true)
            .spacing(8)
            .load()
    }
}
