package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** The pages of the pickers (data-dialog inputs, filled by ui.js). */
class PickerPagesTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
    }

    /** A picker names the fields it fills besides its own; the salesman page's save button posts its form. */
    @Test
    void pickersNameWhatTheyFillAndTheirFormIsPosted() throws Exception {
        // The data-dialog value names the dialog function first and then, after a comma, the other
        // field the picker fills.
        assertTrue(get("/forms/FrmCusFollowUp.append").contains("data-dialog=\"showQuickSiteFullNameDialog,LngLat_\""));
        String page = post("/forms/TFrmCusArea.updateSales", "checkBoxName", "PK01");
        // Quotes inside the submitForm call come out as &#39; in the page, so the check matches
        // that escaped form.
        assertTrue(page.contains("action=\"TFrmCusArea.updateSales\" id=\"search\"")
                && page.contains("submitForm(&#39;search&#39;,&#39;update&#39;)"), page);
    }
}
