/*
 * Checks which embedded forms FileDetailViewHelper lists for a salary file detail view, in what
 * order, and what each entry holds.
 */
package kd.swc.hsbp.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FileDetailViewHelperTest {

    @Test
    void listsTheEmbeddedFormsOfTheSalaryFileDetailView() {
        List<Map<String, Object>> forms = FileDetailViewHelper.findFileDetailRelateEntity("hsas_salaryfile");
        // Excluded forms, forms without a status field and dynamic forms are left out.
        assertEquals(Arrays.asList("hsas_filecalrule", "hsas_fileinsurance"),
                forms.stream().map(form -> form.get("entityNumber")).collect(Collectors.toList()));
        // Each entry is a map carrying the entity number, the model type and the field used to
        // join back to the file.
        assertEquals("BaseFormModel", forms.get(0).get("modelType"));
        assertEquals("salaryfile", forms.get(0).get("rightJoinField"));
        // For hcdm_adjfileinfo the result is that entity alone.
        assertEquals(Collections.singletonList("hcdm_adjfileinfo"), FileDetailViewHelper.findFileDetailRelateEntity("hcdm_adjfileinfo")
                .stream().map(form -> form.get("entityNumber")).collect(Collectors.toList()));
    }
}
