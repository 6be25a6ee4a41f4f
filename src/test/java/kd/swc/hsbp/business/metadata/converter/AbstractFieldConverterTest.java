/*
 * Checks two things about a converter built on AbstractFieldConverter. Only the fields whose
 * second FieldParam argument is true reach doConvert, and they arrive in call order. Inside
 * doConvert, the converter can look up the reference node registered under the current
 * MetadataContext's entity, and it can read kingdeeIsv as set from that context. The context is
 * set before the converter runs and is removed in finally.
 */
package kd.swc.hsbp.business.metadata.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.swc.hsbp.business.metadata.MetadataContext;
import kd.swc.hsbp.business.metadata.RefMetadataNode;
import kd.swc.hsbp.common.metadata.vo.FieldParam;

class AbstractFieldConverterTest {

    @Test
    void convertsNewFieldsWithTheReferenceNodeOfTheCurrentContext() {
        RefMetadataNode entity = new RefMetadataNode("hcdm_decadjrecord");
        entity.addRefNode("currency", new RefMetadataNode("bd_currency"));
        MetadataContext.set(new MetadataContext("KINGDEE", entity));
        try {
            List<String> converted = new ArrayList<>();
            AbstractFieldConverter converter = new AbstractFieldConverter() {
                @Override
                protected void doConvert(FieldParam fieldParam) {
                    RefMetadataNode node = getRefMetadataNode(fieldParam);
                    converted.add(fieldParam.getFieldKey() + ":" + (node == null ? null : node.getEntityNumber()) + ":" + kingdeeIsv);
                }
            };
            converter.convert(new FieldParam("currency", true));
            converter.convert(new FieldParam("rate", false));
            // No reference node is registered for "months", so the expected result is a null node
            // rather than an error.
            converter.convert(new FieldParam("months", true));
            assertEquals("currency:bd_currency:true", converted.get(0));
            assertEquals("months:null:true", converted.get(1));
            assertEquals(2, converted.size());
        } finally {
            // The removal runs even when an assertion fails, and the final assertion checks that
            // no context is left set afterwards.
            MetadataContext.remove();
        }
        assertNull(MetadataContext.get());
    }
}
