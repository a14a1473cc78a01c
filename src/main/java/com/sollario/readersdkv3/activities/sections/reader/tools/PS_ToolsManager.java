/*
 * Customizes the viewer's tool manager: it hides the built-in page number and pan toolbar, builds
 * links with the current edition, and skips long presses.
 */
package com.sollario.readersdkv3.activities.sections.reader.tools;

import android.view.MotionEvent;

import com.sollario.readersdkv3.xml.editions.PS_Edition;

import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;
import pdftron.PDF.Tools.ToolManager;

public class PS_ToolsManager extends ToolManager {

    private PS_Edition edition;

    public void setEdition(PS_Edition edition){
        this.edition = edition;
    }

    public PS_ToolsManager(PDFViewCtrl pdfViewCtrl) {
        super(pdfViewCtrl);

        //UI mods
        setBuiltInPageNumberIndicatorVisible(false);
        setBuiltInPanModeToolbarEnable(false);
    }

    @Override
    protected LinkAction getLinkAction() {
        // Each call builds a new action with the edition last set, which is null before setEdition
        // runs.
        return new PS_LinkAction(getPDFViewCtrl(), edition);
    }


    @Override
    public boolean onLongPress(MotionEvent e) {
        // Skipping super drops the base long-press handling.
        return false;
    }
}
