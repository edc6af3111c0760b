/*
 * Finds every view of the search screen once, when built from the LinearLayout that inflate
 * creates; the nested classes search inside the roots of the included app bar, search header and
 * result list, so equal child ids in different includes do not clash. Each lookup is typed by its
 * property, so a missing id or a view of another class fails when the binding is built, not later.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.cydaren.scrabbleexpert.french.R

/**
 * View binding of layout `search` and the layouts it includes.
 */
class SearchBinding private constructor(val root: LinearLayout) {
    class AppBarBinding(root: View) {
        val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    }

    class SearchHeaderBinding(root: View) {
        val edSearch: EditText = root.findViewById(R.id.edSearch)
        val btnSearch: Button = root.findViewById(R.id.btnSearch)
        val btnWildcard: Button = root.findViewById(R.id.btnWildcard)
        val btnClear: Button = root.findViewById(R.id.btnClear)
        val spnSearchType: Spinner = root.findViewById(R.id.spnSearchType)
        val spnSearchSize: Spinner = root.findViewById(R.id.spnSearchSize)
        val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    }

    class ResultListBinding(root: View) {
        val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    }

    val appBar = AppBarBinding(root.findViewById(R.id.appBar))
    val searchHeader = SearchHeaderBinding(root.findViewById(R.id.searchHeader))
    val statusText: TextView = root.findViewById(R.id.statusText)
    val resultList = ResultListBinding(root.findViewById(R.id.resultList))
    val adLayout1: LinearLayout = root.findViewById(R.id.adLayout1)
    val adLayout2: LinearLayout = root.findViewById(R.id.adLayout2)
    val adLayout3: LinearLayout = root.findViewById(R.id.adLayout3)
    val adLayout4: LinearLayout = root.findViewById(R.id.adLayout4)

    companion object {
        // With a null parent and attachToRoot false the layout's own root is returned, which must
        // be a LinearLayout, and its XML layout_ attributes are not applied until a parent takes
        // it.
        fun inflate(inflater: LayoutInflater) =
            SearchBinding(inflater.inflate(R.layout.search, null, false) as LinearLayout)
    }
}
