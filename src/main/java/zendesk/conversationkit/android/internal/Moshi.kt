package zendesk.conversationkit.android.internal

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date
import zendesk.conversationkit.android.model.MessageContent

/**
 * The one Moshi of the library, for the REST calls and the storages alike: MessageContent is
 * told apart by its "type" label, and dates are RFC 3339.
 */
internal val moshi: Moshi = Moshi.Builder()
    .add(
        PolymorphicJsonAdapterFactory.of(MessageContent::class.java, "type")
            .withSubtype(MessageContent.Text::class.java, "text")
            .withSubtype(MessageContent.Image::class.java, "image")
            .withSubtype(MessageContent.File::class.java, "file")
            .withSubtype(MessageContent.FileUpload::class.java, "fileUpload")
            .withSubtype(MessageContent.FormResponse::class.java, "formResponse")
    )
    .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
    .addLast(KotlinJsonAdapterFactory())
    .build()
