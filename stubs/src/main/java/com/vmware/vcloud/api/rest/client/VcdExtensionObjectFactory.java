/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.client;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import com.vmware.vcloud.api.rest.schema_v1_5.extension.AmqpSettingsType;

/** Wraps extension beans as the named elements that {@link VcdClient#postResource} sends. */
public class VcdExtensionObjectFactory {

    private static final String NAMESPACE = "http://www.vmware.com/vcloud/extension/v1.5";

    public JAXBElement<AmqpSettingsType> createAmqpSettings(AmqpSettingsType value) {
        return new JAXBElement<>(new QName(NAMESPACE, "AmqpSettings"), AmqpSettingsType.class, value);
    }
}
