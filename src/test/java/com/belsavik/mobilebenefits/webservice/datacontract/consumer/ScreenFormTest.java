/*
 * Parses a claim screen from JSON the way the app's request task does, then drives it through what
 * a screen does: strict field checking, required-input validation, placing actions in a list,
 * finding a paged list and encoding the filled inputs. Each test parses its own Screen, so no
 * state carries over between tests.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.view.View;

import com.belsavik.mobilebenefits.listeners.ActionClickListener;
import com.belsavik.mobilebenefits.webservice.datacontract.StrictJsonAdapter;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The datacontract logic a screen rests on: strict parsing, input validation, the action row, paging, the Form bytes. */
public class ScreenFormTest {

    /** A claim form: text, date and chooser inputs, an item without input, and a Submit action. */
    private static final String CLAIM = "{\"Title\":\"File a claim\",\"Content\":\"ClaimOptions\",\"Lists\":[{\"ListItems\":["
            + "{\"Content\":\"ClaimOptionAmount\",\"Lines\":[{\"Name\":\"Amount\"}],\"Input\":{\"Style\":\"TextField\",\"Required\":true,\"TextField\":{\"Hint\":\"Amount\",\"Format\":\"Currency\",\"MaxLength\":12}}},"
            + "{\"Content\":\"ClaimOptionDateOfService\",\"OnClick\":\"GetInput\",\"Lines\":[{\"Name\":\"Date of service\"}],\"Input\":{\"Style\":\"DatePicker\",\"Required\":true,\"DatePicker\":{}}},"
            + "{\"Content\":\"ClaimOptionCategory\",\"OnClick\":\"GetInput\",\"Lines\":[{\"Name\":\"Category\"}],\"Input\":{\"Style\":\"Chooser\",\"Title\":\"Category\",\"Required\":true,\"Chooser\":{\"ValueSet\":{\"Style\":\"SingleChoice\",\"Values\":[{\"Name\":\"Medical\",\"Data\":\"MED\"},{\"Name\":\"Dental\",\"Data\":\"DEN\"}]}}}},"
            + "{\"Content\":\"ClaimOptionDescription\",\"Lines\":[{\"Name\":\"Description\"}],\"Input\":{\"Style\":\"TextField\",\"TextField\":{\"Hint\":\"Description\",\"Format\":\"Text\",\"MaxLength\":200}}},"
            + "{\"Content\":\"ClaimOptionNote\",\"Lines\":[{\"Name\":\"No input here\"}]}]}],"
            + "\"Actions\":[{\"Behavior\":\"Submit\",\"Name\":\"Submit\",\"Uri\":\"https://127.0.0.1:8443/consumer/forms/claim/submit\",\"SubmitFailureMessage\":\"Your claim could not be submitted.\"}]}";

    /** Parsed as RestRequestTask parses a Screen. */
    private static Screen parse(String json) throws Exception {
        // Moshi consults factories in the order they are added, so the strict adapter gets the
        // first chance at each type and the Kotlin reflection factory only handles what it
        // declines.
        Moshi moshi = new Moshi.Builder().add(StrictJsonAdapter.FACTORY).add(new KotlinJsonAdapterFactory()).build();
        // failOnUnknown makes an unmatched JSON name throw a JsonDataException whose message
        // includes the JSON path, rather than skipping the name silently.
        return moshi.adapter(Screen.class).failOnUnknown().fromJson(json);
    }

    @Test
    public void screenParsesStrictlyAndRefusesUnknownNames() throws Exception {
        Screen screen = parse(CLAIM);
        assertEquals("ClaimOptions", screen.content);
        assertEquals(5, screen.lists.get(0).listItems.size());
        assertEquals("Currency", screen.lists.get(0).listItems.get(0).input.textField.format);
        assertEquals("Your claim could not be submitted.", screen.getSubmitFailureMessage());
        // Each triple holds the text to replace, its replacement and the path expected in the
        // error. String.replace changes every match, so the chooser's "Title" is renamed as well.
        // The top-level name is read first, so the path is $.Headline.
        for (String[] unknown : new String[][]{{"\"Title\"", "\"Headline\"", "$.Headline"},
                {"\"Hint\":\"Amount\"", "\"Placeholder\":\"Amount\"", "$.Lists[0].ListItems[0].Input.TextField.Placeholder"}}) {
            try {
                parse(CLAIM.replace(unknown[0], unknown[1]));
                // fail throws an AssertionError, which the JsonDataException catch does not take,
                // so a parse that succeeds fails the test.
                fail("parsed " + unknown[1]);
            } catch (JsonDataException e) {
                // The exception message is passed as the assertion message, so a failure shows
                // which path was reported instead.
                assertTrue(e.getMessage(), e.getMessage().contains(unknown[2]));
            }
        }
    }

    @Test
    public void emptyRequiredInputFailsWithItsMessage() throws Exception {
        Screen screen = parse(CLAIM);
        Map<String, String> messages = new HashMap<>();
        // The test expects the text stored under "NotSpecified" to be reported when the three
        // required inputs are left empty.
        messages.put("NotSpecified", "Required");
        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, messages);
        assertTrue(screen.getHasInputValidationError());
        assertEquals("Required", screen.getInputValidationErrorMessage());
    }

    @Test
    public void receiptInputWithoutRequiredFlagIsOptional() throws Exception {
        Screen screen = parse("{\"Title\":\"Receipts\",\"Content\":\"UploadReceipts\",\"Lists\":[{\"ListItems\":[{\"Content\":\"ClaimOptionHasAttachedReceipt\","
                + "\"Input\":{\"Style\":\"LinkedResource\",\"LinkedResource\":{\"Uri\":\"https://127.0.0.1:8443/consumer/Receipts/Add\",\"MaxNumberLinkedResources\":4}}}]}]}");
        // The only input has no Required flag, so an empty message map is enough. No message is
        // looked up because no error is expected.
        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, new HashMap<>());
        assertFalse(screen.getHasInputValidationError());
    }

    @Test
    public void actionsGoToALastListSentWithoutItems() throws Exception {
        // The list has Content but no ListItems. The assertion below shows that the actions are
        // placed in a new first item of that list.
        Screen screen = parse("{\"Title\":\"Done\",\"Content\":\"ClaimSubmitted\",\"Lists\":[{\"Content\":\"ClaimSubmitted\"}],"
                + "\"Actions\":[{\"Behavior\":\"Ok\",\"Name\":\"Done\",\"Uri\":\"https://127.0.0.1:8443/consumer/Accounts\"}]}");
        // Both listener methods are left empty because the test checks only where the action
        // lands, not what a click does.
        ResourceHelper.addActionsAsListItems(screen, () -> null, () -> new ActionClickListener() {
            public void onClick(View v) {
            }

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        assertEquals("Done", screen.lists.get(0).listItems.get(0).Actions.get(0).name);
    }

    @Test
    public void firstOfTwoPagedListsIsFound() throws Exception {
        String paged = "{\"ListItems\":[{\"Style\":\"NextPage\",\"Uri\":\"https://127.0.0.1:8443/consumer/Accounts?page=2\"}]}";
        // Both lists are identical, so assertSame checks identity. If the second list were
        // returned, the test would fail even though its content is equal.
        Screen screen = parse("{\"Title\":\"Accounts\",\"Content\":\"Accounts\",\"Lists\":[" + paged + "," + paged + "]}");
        assertSame(screen.lists.get(0), ResourceQuery.getFirstListContainingListItem("NextPage", screen.lists));
    }

    @Test
    public void filledScreenBecomesTheFormBytes() throws Exception {
        Screen screen = parse(CLAIM);
        List<ListItem> items = screen.lists.get(0).listItems;
        items.get(0).input.textField.setValue("$12.50");
        // The month argument 2 comes out as 03 in the form bytes, so SimpleDate counts months from
        // zero.
        items.get(1).getListItemInputDatePicker().setSimpleDate(SimpleDate.create(2024, 2, 15));
        // Index 1 selects the second value, Dental, so its Data "DEN" is what the form sends.
        items.get(2).input.chooser.valueSet.setSelectedValue(1);
        Map<String, String> messages = new HashMap<>();
        messages.put("NotSpecified", "Required");
        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, messages);
        // Description has no Required flag, so leaving it empty does not count as an error once
        // the three required inputs are filled.
        assertFalse(screen.getHasInputValidationError());
        // Pairs follow the order of the list, each keyed by the item's Content. The empty
        // Description yields a pair with no Value, and the Note item, which has no Input, yields
        // no pair at all.
        assertEquals("{\"KeyValuePairs\":[{\"Key\":\"ClaimOptionAmount\",\"Value\":\"$12.50\"},{\"Key\":\"ClaimOptionDateOfService\",\"Value\":\"2024-03-15\"},"
                        + "{\"Key\":\"ClaimOptionCategory\",\"Value\":\"DEN\"},{\"Key\":\"ClaimOptionDescription\"}]}",
                new String(screen.getScreenAsFormByteArray(), StandardCharsets.UTF_8));
    }
}
