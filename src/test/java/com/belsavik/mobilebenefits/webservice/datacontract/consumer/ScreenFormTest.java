package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belsavik.mobilebenefits.webservice.datacontract.StrictJsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The datacontract logic a screen rests on: strict parsing, required-input validation, the Form bytes. */
public class ScreenFormTest {

    /** The claim form of DATA-CONTRACT.md, section 6. */
    private static final String CLAIM = "{\"Title\":\"File a claim\",\"Content\":\"ClaimOptions\",\"Lists\":[{\"ListItems\":["
            + "{\"Content\":\"ClaimOptionAmount\",\"Lines\":[{\"Name\":\"Amount\"}],\"Input\":{\"Style\":\"TextField\",\"Required\":true,\"TextField\":{\"Hint\":\"Amount\",\"Format\":\"Currency\",\"MaxLength\":12}}},"
            + "{\"Content\":\"ClaimOptionDateOfService\",\"OnClick\":\"GetInput\",\"Lines\":[{\"Name\":\"Date of service\"}],\"Input\":{\"Style\":\"DatePicker\",\"Required\":true,\"DatePicker\":{}}},"
            + "{\"Content\":\"ClaimOptionCategory\",\"OnClick\":\"GetInput\",\"Lines\":[{\"Name\":\"Category\"}],\"Input\":{\"Style\":\"Chooser\",\"Title\":\"Category\",\"Required\":true,\"Chooser\":{\"ValueSet\":{\"Style\":\"SingleChoice\",\"Values\":[{\"Name\":\"Medical\",\"Data\":\"MED\"},{\"Name\":\"Dental\",\"Data\":\"DEN\"}]}}}},"
            + "{\"Content\":\"ClaimOptionDescription\",\"Lines\":[{\"Name\":\"Description\"}],\"Input\":{\"Style\":\"TextField\",\"TextField\":{\"Hint\":\"Description\",\"Format\":\"Text\",\"MaxLength\":200}}},"
            + "{\"Content\":\"ClaimOptionNote\",\"Lines\":[{\"Name\":\"No input here\"}]}]}],"
            + "\"Actions\":[{\"Behavior\":\"Submit\",\"Name\":\"Submit\",\"Uri\":\"https://127.0.0.1:8443/consumer/forms/claim/submit\",\"SubmitFailureMessage\":\"Your claim could not be submitted.\"}]}";

    /** Parsed as RestRequestTask parses a Screen. */
    private static Screen parse(String json) throws Exception {
        Moshi moshi = new Moshi.Builder().add(StrictJsonAdapter.FACTORY).add(new KotlinJsonAdapterFactory()).build();
        return moshi.adapter(Screen.class).failOnUnknown().fromJson(json);
    }

    @Test
    public void screenParsesStrictlyAndRefusesUnknownNames() throws Exception {
        Screen screen = parse(CLAIM);
        assertEquals("ClaimOptions", screen.content);
        assertEquals(5, screen.lists.get(0).listItems.size());
        assertEquals("Currency", screen.lists.get(0).listItems.get(0).input.textField.format);
        assertEquals("Your claim could not be submitted.", screen.getSubmitFailureMessage());
        for (String[] unknown : new String[][]{{"\"Title\"", "\"Headline\"", "$.Headline"},
                {"\"Hint\":\"Amount\"", "\"Placeholder\":\"Amount\"", "$.Lists[0].ListItems[0].Input.TextField.Placeholder"}}) {
            try {
                parse(CLAIM.replace(unknown[0], unknown[1]));
                fail("parsed " + unknown[1]);
            } catch (JsonDataException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(unknown[2]));
            }
        }
    }

    @Test
    public void emptyRequiredInputFailsWithItsMessage() throws Exception {
        Screen screen = parse(CLAIM);
        Map<String, String> messages = new HashMap<>();
        messages.put("NotSpecified", "Required");
        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, messages);
        assertTrue(screen.getHasInputValidationError());
        assertEquals("Required", screen.getInputValidationErrorMessage());
    }

    @Test
    public void filledScreenBecomesTheFormBytes() throws Exception {
        Screen screen = parse(CLAIM);
        List<ListItem> items = screen.lists.get(0).listItems;
        items.get(0).input.textField.setValue("$12.50");
        items.get(1).getListItemInputDatePicker().setSimpleDate(SimpleDate.create(2024, 2, 15));
        items.get(2).input.chooser.valueSet.setSelectedValue(1);
        Map<String, String> messages = new HashMap<>();
        messages.put("NotSpecified", "Required");
        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, messages);
        assertFalse(screen.getHasInputValidationError());
        assertEquals("{\"KeyValuePairs\":[{\"Key\":\"ClaimOptionAmount\",\"Value\":\"$12.50\"},{\"Key\":\"ClaimOptionDateOfService\",\"Value\":\"2024-03-15\"},"
                        + "{\"Key\":\"ClaimOptionCategory\",\"Value\":\"DEN\"},{\"Key\":\"ClaimOptionDescription\"}]}",
                new String(screen.getScreenAsFormByteArray(), StandardCharsets.UTF_8));
    }
}
