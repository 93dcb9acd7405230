/*
 * Converts a StartupModel into a StartupProto and back, copying each field and handing nested
 * structures to helper converters built once in the constructor. toProto copies nullable model
 * fields only when they are set, so absent values keep the proto's defaults; it turns lists into
 * String arrays and splits the retry policy into two scalar fields. fromProto fills a
 * StartupModelBuilder and rebuilds each nested model only when its proto message is non-null. The
 * generic fromModel and toModel entry points cast their argument and delegate to these two
 * methods.
 */
package io.appmetrica.analytics.impl;

import androidx.annotation.NonNull;

import io.appmetrica.analytics.billinginterface.internal.config.BillingConfig;
import io.appmetrica.analytics.coreapi.internal.data.ProtobufConverter;
import io.appmetrica.analytics.networktasks.internal.RetryPolicyConfig;

import java.util.Arrays;

public final class StartupProtobufConverter implements ProtobufConverter {

    /**
     * Helper converters are created once in the constructor and reused by every conversion, so one
     * instance serves both directions.
     */
    public final IdentityConverter identityConverter;
    public final StringListConverterBase stringListConverter;
    public final ExtraConverterBase extraConverter;
    public final BillingConfigConverter billingConfigConverter;
    public final ReportingConverterBase reportingConverter;
    public final FeatureConverter featureConverter;
    public final MapConverter mapConverter;
    public final ClientConverter clientConverter;
    public final TimeConverter timeConverter;
    public final RequestConverter requestConverter;

    @NonNull
    public StartupProto toProto(@NonNull StartupModel startupModel) {
        StartupProto startupProto = new StartupProto();
        startupProto.s = startupModel.u;
        startupProto.t = startupModel.v;
        // Each null guard leaves the proto field at its own default when the model does not carry
        // the value.
        if (startupModel.a != null) {
            startupProto.a = startupModel.a;
        }
        if (startupModel.f != null) {
            // toArray fills a presized array directly, so a three-element list becomes a String[3]
            // in the same order.
            startupProto.f = (String[]) startupModel.f.toArray(new String[startupModel.f.size()]);
        }
        if (startupModel.g != null) {
            startupProto.g = (String[]) startupModel.g.toArray(new String[startupModel.g.size()]);
        }
        if (startupModel.b != null) {
            startupProto.c = (String[]) startupModel.b.toArray(new String[startupModel.b.size()]);
        }
        if (startupModel.h != null) {
            startupProto.o = (String[]) startupModel.h.toArray(new String[startupModel.h.size()]);
        }
        if (startupModel.i != null) {
            startupProto.h = mapConverter.a(startupModel.i);
        }
        if (startupModel.s != null) {
            startupProto.v = identityConverter.a(startupModel.s);
        }
        if (startupModel.j != null) {
            startupProto.j = startupModel.j;
        }
        if (startupModel.c != null) {
            startupProto.d = startupModel.c;
        }
        if (startupModel.d != null) {
            startupProto.e = startupModel.d;
        }
        if (startupModel.e != null) {
            startupProto.r = startupModel.e;
        }
        // Unlike the list fields above, m is passed to the string-list converter with no null
        // guard, so that converter sees it as is.
        startupProto.i = stringListConverter.a(startupModel.m);
        if (startupModel.k != null) {
            startupProto.k = startupModel.k;
        }
        if (startupModel.l != null) {
            startupProto.l = startupModel.l;
        }
        startupProto.m = startupModel.p;
        startupProto.b = startupModel.n;
        startupProto.q = startupModel.o;
        // The retry policy t is dereferenced without a check, so the model must carry one; its two
        // values become the scalars w and x, which fromProto recombines into a RetryPolicyConfig.
        startupProto.w = startupModel.t.maxIntervalSeconds;
        startupProto.x = startupModel.t.exponentialMultiplier;
        if (startupModel.q != null) {
            startupProto.n = startupModel.q;
        }
        if (startupModel.r != null) {
            // Only field a of the client model is carried over, into a fresh ClientProto.
            ClientProto clientProto = new ClientProto();
            clientProto.a = startupModel.r.a;
            startupProto.p = clientProto;
        }
        startupProto.u = startupModel.w;
        if (startupModel.x != null) {
            startupProto.z = billingConfigConverter.a(startupModel.x);
        }
        if (startupModel.y != null) {
            ReportingProto reportingProto = new ReportingProto();
            reportingProto.a = startupModel.y.a;
            startupProto.y = reportingProto;
        }
        if (startupModel.z != null) {
            startupProto.A = featureConverter.a(startupModel.z);
        }
        // A, B and C go through their converters unconditionally, so each converter receives the
        // raw model value even when it is absent.
        startupProto.B = clientConverter.a(startupModel.A);
        startupProto.C = timeConverter.a(startupModel.B);
        startupProto.D = requestConverter.a(startupModel.C);
        return startupProto;
    }

    public StartupProtobufConverter() {
        identityConverter = new IdentityConverter();
        stringListConverter = new StringListConverterBase();
        extraConverter = new ExtraConverterBase();
        billingConfigConverter = new BillingConfigConverter();
        reportingConverter = new ReportingConverterBase();
        featureConverter = new FeatureConverter();
        mapConverter = new MapConverter();
        clientConverter = new ClientConverter();
        timeConverter = new TimeConverter();
        requestConverter = new RequestConverter();
    }

    @NonNull
    @Override
    public Object fromModel(@NonNull Object obj) {
        // The cast throws ClassCastException when obj is not a StartupModel.
        return toProto((StartupModel) obj);
    }

    @NonNull
    public StartupModel fromProto(@NonNull StartupProto startupProto) {
        // The builder is seeded with the list converted from i; the remaining fields are assigned
        // one by one below.
        StartupModelBuilder startupModelBuilder = new StartupModelBuilder(stringListConverter.a(startupProto.i));
        startupModelBuilder.a = startupProto.a;
        startupModelBuilder.j = startupProto.j;
        startupModelBuilder.c = startupProto.d;
        // Arrays.asList wraps the proto array in a fixed-size list backed by that array, and a
        // null array throws, so c, g, f and o must be present.
        startupModelBuilder.b = Arrays.asList(startupProto.c);
        startupModelBuilder.g = Arrays.asList(startupProto.g);
        startupModelBuilder.f = Arrays.asList(startupProto.f);
        startupModelBuilder.d = startupProto.e;
        startupModelBuilder.e = startupProto.r;
        startupModelBuilder.h = Arrays.asList(startupProto.o);
        startupModelBuilder.k = startupProto.k;
        startupModelBuilder.l = startupProto.l;
        startupModelBuilder.q = startupProto.m;
        startupModelBuilder.o = startupProto.b;
        startupModelBuilder.p = startupProto.q;
        startupModelBuilder.t = startupProto.s;
        startupModelBuilder.u = startupProto.t;
        startupModelBuilder.r = startupProto.n;
        startupModelBuilder.v = startupProto.u;
        // Both retry values are read unconditionally, so a proto that never set them yields a
        // config built from their defaults.
        startupModelBuilder.w = new RetryPolicyConfig(startupProto.w, startupProto.x);
        startupModelBuilder.i = mapConverter.a(startupProto.h);
        // Each nested message is null-checked; when it is missing, the matching builder field is
        // left unassigned.
        IdentityProto identityProto = startupProto.v;
        if (identityProto != null) {
            startupModelBuilder.n = new IdentityModel(identityProto.a, identityProto.b);
        }
        ClientProto clientProto = startupProto.p;
        if (clientProto != null) {
            startupModelBuilder.s = new ExtraModel(clientProto.a);
        }
        BillingProto billingProto = startupProto.z;
        if (billingProto != null) {
            startupModelBuilder.x = new BillingConfig(billingProto.a, billingProto.b);
        }
        ReportingProto reportingProto = startupProto.y;
        if (reportingProto != null) {
            startupModelBuilder.y = new ReportingModel(reportingProto.a);
        }
        FeatureProto featureProto = startupProto.A;
        if (featureProto != null) {
            startupModelBuilder.z = featureConverter.a(featureProto);
        }
        ClientModelProto clientModelProto = startupProto.B;
        if (clientModelProto != null) {
            startupModelBuilder.A = new ClientModel(clientModelProto.a);
        }
        startupModelBuilder.B = timeConverter.a(startupProto.C);
        TimeProto timeProto = startupProto.D;
        if (timeProto != null) {
            startupModelBuilder.C = new RequestModel(timeProto.a);
        }
        return new StartupModel(startupModelBuilder);
    }

    @NonNull
    @Override
    public Object toModel(@NonNull Object obj) {
        // The cast throws ClassCastException when obj is not a StartupProto.
        return fromProto((StartupProto) obj);
    }
}
