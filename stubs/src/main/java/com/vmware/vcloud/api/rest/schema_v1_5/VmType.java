/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class VmType {
    private String name;
    @JsonDeserialize(contentUsing = SectionReader.class)
    private List<JAXBElement<? extends SectionType>> section = new ArrayList<>();

    public String getName() { return name; }
    public List<JAXBElement<? extends SectionType>> getSection() { return section; }

    /** Reads one ovf section (typed by its "_type") and wraps it as JAXB would. */
    static class SectionReader extends JsonDeserializer<JAXBElement<? extends SectionType>> {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public JAXBElement<? extends SectionType> deserialize(JsonParser p, DeserializationContext ctx)
                throws IOException {
            SectionType s = ctx.readValue(p, SectionType.class);
            return new JAXBElement(new QName(s.getClass().getSimpleName()), s.getClass(), s);
        }
    }
}
