/*
 * Bridges a caller-facing purchase API onto the RuStore pay SDK's internal components, and starts
 * store, browser and auth screens through the held activity. Each payment and query method first
 * reads PayComponent.instance and throws RuStorePayClientNotCreated when it is absent. It then
 * walks the component graph to a repository, builds a request chain and registers the caller's
 * callback on the resulting task. Purchase methods record the chosen theme in the shared
 * currentTheme, which handlePaymentIntent later reads when a return deeplink reopens the payment
 * screen. Launch methods need activity to be assigned first and return without acting while it is
 * null.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import java.util.concurrent.atomic.AtomicReference
import ru.rustore.sdk.pay.internal.presentation.ui.PayActivity
import ru.rustore.sdk.pay.model.AppUserEmail
import ru.rustore.sdk.pay.model.AppUserId
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseStatus
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import ru.rustore.sdk.pay.model.Url

class RuStorePaymentBridge : PurchaseOperations, VkStoreOperations, QueryOperations, PaymentConfirmationOperations {

    /**
     * Activity used to start external intents; while it is null, openVkStore, openPartnerLink and
     * openAuthFlow return at once and isVkStoreInstalled reports false.
     */
    @JvmField
    var activity: Activity? = null

    /**
     * Optional receiver of payment events. When it is set, each purchase wraps it in
     * PaymentEventBridge and PaymentEventListenerWrapper and hands the wrapper to the repository;
     * when it is null, the purchase gets a null listener.
     */
    @JvmField
    var paymentListener: PaymentEventChannel? = null

    companion object {
        /**
         * Process-wide theme shared by the companion and every instance. The purchase methods
         * overwrite it and handlePaymentIntent reads it, so a reopened payment screen uses the
         * theme of the latest purchase call, or LIGHT if none has run. AtomicReference keeps the
         * set and get visible across threads.
         */
        @JvmField
        val currentTheme = AtomicReference(SdkTheme.LIGHT)

        // Reopens the payment screen when the intent carries the payment return deeplink.
        @JvmStatic
        fun handlePaymentIntent(intent: Intent) {
            // Read first, so the theme reflects whichever purchase call last set it, even if that
            // purchase has since failed.
            val sdkTheme = currentTheme.get()
            // Throws synchronously when the client is not initialized, so callers of this static
            // entry point must expect an exception rather than a silent return.
            val payComponent = PayComponent.instance
                ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                    "To get an instance of the RuStorePayClient, you must first initialize it",
                )
            val deeplinkHandler = payComponent.interactors.value.deeplinks.handler
            // Without a current session there is no payment to return to, and the intent is
            // ignored.
            val paymentSession = deeplinkHandler.sessionRepository.holder.value as PaymentSession?
            if (paymentSession != null) {
                val data = intent.data
                var isReturnDeeplink = false
                // An intent with no URI data can never count as a return deeplink.
                if (data != null) {
                    val returnUrl = deeplinkHandler.returnUrlProvider.provide().value
                    isReturnDeeplink = data.toString().startsWith(returnUrl, false)
                }
                // Only Redirected and Pending sessions are resumed; any other session kind, or a
                // link that does not match, leaves the intent unhandled.
                if (isReturnDeeplink &&
                    (paymentSession is PaymentSession.Redirected || paymentSession is PaymentSession.Pending)
                ) {
                    // Stores the theme in the SDK's theme storage in addition to passing it as an
                    // intent extra below.
                    deeplinkHandler.themeRepository.storage.theme.set(sdkTheme)
                    val context = deeplinkHandler.contextProvider.context
                    val payIntent = Intent(context, PayActivity::class.java)
                    // NEW_TASK lets startActivity succeed even when the provided context is not an
                    // Activity.
                    payIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // The session object itself travels in the extra, which putExtra accepts only
                    // because PaymentSession is Parcelable or Serializable.
                    payIntent.putExtra("PAYMENT_TYPE_TAG", paymentSession)
                    payIntent.putExtra("SDK_THEME_TAG", sdkTheme)
                    context.startActivity(payIntent)
                }
            }
        }
    }

    /**
     * Starts a product purchase with the caller's one- or two-step preference. Final results reach
     * listener through the task listeners registered at the end, while intermediate payment events
     * go to paymentListener.
     */
    override fun purchaseProduct(
        productId: String, orderId: String?, quantity: Long?,
        developerPayload: String?, appUserId: String?, appUserEmail: String?,
        preferredPurchaseType: PurchaseTypeOption?, sdkTheme: ThemeOption, listener: PurchaseProductCallback,
    ) {
        val theme = sdkTheme.toInternal()
        // Set before the client check, so even a call that then throws has already changed the
        // theme handlePaymentIntent will use.
        currentTheme.set(theme)
        val payComponent = PayComponent.instance
            ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                "To get an instance of the RuStorePayClient, you must first initialize it",
            )
        val purchaseInteractor = payComponent.interactors.value.purchases

        val ksoProductId = ProductId(productId)
        // Long.toInt keeps only the low 32 bits, so a quantity of 4294967297 becomes Quantity(1);
        // a null quantity stays null.
        val ksoQuantity = quantity?.let { Quantity(it.toInt()) }
        // Omitted optional arguments stay null instead of being wrapped, so ProductPurchaseParams
        // receives null for each of them.
        val ksoOrderId = orderId?.let { OrderId(it) }
        val ksoDeveloperPayload = developerPayload?.let { DeveloperPayload(it) }
        val ksoAppUserId = appUserId?.let { AppUserId(it) }
        val ksoAppUserEmail = appUserEmail?.let { AppUserEmail(it) }

        val params = ProductPurchaseParams(
            ksoProductId, ksoQuantity, ksoOrderId,
            ksoDeveloperPayload, ksoAppUserId, ksoAppUserEmail,
        )
        // A null preference is treated exactly like ONE_STEP.
        val ksoPreferredType = when (preferredPurchaseType) {
            PurchaseTypeOption.ONE_STEP -> PreferredPurchaseType.ONE_STEP
            PurchaseTypeOption.TWO_STEP -> PreferredPurchaseType.TWO_STEP
            null -> PreferredPurchaseType.ONE_STEP
        }
        val handleTheme = sdkTheme.toInternal()
        // Built fresh per purchase around the object paymentListener holds at call time;
        // reassigning the field later does not change the listener of a purchase already started.
        val wrappedListener = paymentListener?.let { PaymentEventListenerWrapper(PaymentEventBridge(it)) }
        val purchaseRepository = purchaseInteractor.repository

        // The payment URL's scheme has to be supported before a purchase can start
        val url: Url = purchaseRepository.paymentUrlProvider.provide()
        val value = url.value
        val schemeEnd = value.indexOf("://")
        val scheme = if (schemeEnd == -1) "" else value.substring(0, schemeEnd)

        // When the scheme is rejected, no purchase request is made. A fresh PayTask is handed to
        // UnsupportedSchemeFailure through its ResultHandle, and the caller's listeners are then
        // registered on that task instead.
        val handler: PayTask<*> = if (!UrlSchemeValidator.isSupported(scheme)) {
            val failedTask = PayTask<Any?>()
            UnsupportedSchemeFailure.invoke(failedTask.ResultHandle())
            failedTask
        } else {
            // Exhaustive over both PreferredPurchaseType values, so adding a value to that enum
            // forces a change here.
            val flowType = when (ksoPreferredType) {
                PreferredPurchaseType.ONE_STEP -> PaymentFlowType.Preferred.OneStep
                PreferredPurchaseType.TWO_STEP -> PaymentFlowType.Preferred.TwoStep
            }
            purchaseRepository.purchase(params, flowType, handleTheme, wrappedListener)
        }

        // Success and error are registered as two separate listeners, each with the other slot
        // null, and both wrap the same caller callback.
        handler.addListener(ResultSuccessHandler(listener, 10), null)
        handler.addListener(null, ResultErrorHandler(listener, 9))
    }

    /**
     * Same steps as purchaseProduct but with no purchase-type preference: the repository receives
     * DefaultPaymentFlow.
     */
    override fun purchaseProductDefault(
        productId: String, orderId: String?, quantity: Long?,
        developerPayload: String?, appUserId: String?, appUserEmail: String?,
        sdkTheme: ThemeOption, listener: DefaultPurchaseCallback,
    ) {
        val theme = sdkTheme.toInternal()
        // As in purchaseProduct, the theme is shared before the client check.
        currentTheme.set(theme)
        val payComponent = PayComponent.instance
            ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                "To get an instance of the RuStorePayClient, you must first initialize it",
            )
        val purchaseInteractor = payComponent.interactors.value.purchases

        val ksoProductId = ProductId(productId)
        val ksoQuantity = quantity?.let { Quantity(it.toInt()) }
        val ksoOrderId = orderId?.let { OrderId(it) }
        val ksoDeveloperPayload = developerPayload?.let { DeveloperPayload(it) }
        val ksoAppUserId = appUserId?.let { AppUserId(it) }
        val ksoAppUserEmail = appUserEmail?.let { AppUserEmail(it) }

        val params = ProductPurchaseParams(
            ksoProductId, ksoQuantity, ksoOrderId,
            ksoDeveloperPayload, ksoAppUserId, ksoAppUserEmail,
        )
        val handleTheme = sdkTheme.toInternal()
        val wrappedListener = paymentListener?.let { PaymentEventListenerWrapper(PaymentEventBridge(it)) }
        val purchaseRepository = purchaseInteractor.repository

        // The payment URL's scheme has to be supported before a purchase can start
        val url: Url = purchaseRepository.paymentUrlProvider.provide()
        val value = url.value
        val schemeEnd = value.indexOf("://")
        val scheme = if (schemeEnd == -1) "" else value.substring(0, schemeEnd)

        // Same scheme gate as purchaseProduct; an unsupported scheme yields a task completed
        // through UnsupportedSchemeFailure instead of a purchase.
        val handler: PayTask<*> = if (!UrlSchemeValidator.isSupported(scheme)) {
            val failedTask = PayTask<Any?>()
            UnsupportedSchemeFailure.invoke(failedTask.ResultHandle())
            failedTask
        } else {
            purchaseRepository.purchase(
                params, DefaultPaymentFlow, handleTheme, wrappedListener,
            )
        }

        handler.addListener(ResultSuccessHandler(listener, 10), null)
        handler.addListener(null, ResultErrorHandler(listener, 9))
    }

    /**
     * Opens the store app, checking the package with the ".qa" suffix before the plain one.
     */
    override fun openVkStore() {
        val act = activity ?: return
        val pm = act.packageManager

        // The ".qa" package is checked first, so a device with both installed opens that one.
        if (hasPackage(act, "ru.vk.store.qa")) {
            val failback = PackageLaunchFallback(act, 1)
            val launchIntent = pm.getLaunchIntentForPackage("ru.vk.store.qa")

            if (launchIntent != null) {
                try {
                    act.startActivity(launchIntent)
                } catch (e: ActivityNotFoundException) {
                    // Runs only when startActivity throws ActivityNotFoundException for the
                    // resolved launch intent.
                    failback()
                }
            }
        } else {
            // ru.vk.store
            val gpFailback = StoreLaunchFallback(act)
            val launchIntent = pm.getLaunchIntentForPackage("ru.vk.store")

            // Either a missing launch entry or a failed start ends in StoreLaunchFallback in this
            // branch.
            if (launchIntent != null) {
                try {
                    act.startActivity(launchIntent)
                } catch (e: ActivityNotFoundException) {
                    gpFailback()
                }
            } else {
                gpFailback()
            }
        }
    }

    /**
     * Opens a fixed web link with ACTION_VIEW. If no app handles the view intent,
     * BrowserLaunchFallback runs instead.
     */
    override fun openPartnerLink() {
        val act = activity ?: return
        val gpFailback = BrowserLaunchFallback(act, 0)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://trk.mail.ru/c/fd4xl1"))

        try {
            act.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            gpFailback()
        }
    }

    override fun openAuthFlow() {
        val act = activity ?: return
        val appPackage = act.packageName
        // Embeds this app's package name as the packageName query parameter of the rustore auth
        // deeplink.
        val schemaUrl = "rustore://auth/sdk_flow?packageName=$appPackage"
        val gpFailback = DeeplinkLaunchFallback(act, 0)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(schemaUrl))

        // ActivityNotFoundException means no installed app handles the rustore scheme;
        // DeeplinkLaunchFallback then runs instead.
        try {
            act.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            gpFailback()
        }
    }

    override fun isVkStoreInstalled(): Boolean {
        val act = activity ?: return false
        // Either package counts. The ".qa" check comes first and skips the second lookup when it
        // succeeds.
        return hasPackage(act, "ru.vk.store.qa") || hasPackage(act, "ru.vk.store")
    }

    /**
     * Reads state through the availability checker rather than the purchase repository, mapping it
     * with AvailabilityMapping before StatusSuccessHandler or StatusErrorHandler reaches listener.
     */
    override fun fetchPurchases(listener: PurchasesCallback) {
        val payComponent = PayComponent.instance
            ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                "To get an instance of the RuStorePayClient, you must first initialize it",
            )
        val availabilityChecker = payComponent.interactors.value.availability.interactor.checker
        val stateSource = availabilityChecker.stateSource
        val state = SingleTransforms.map(
            stateSource.fetch(PayStateRequest(stateSource)),
            AvailabilityMapping(availabilityChecker.mapper, 1),
        )
        // SingleOnErrorResume passes errors from the fetch or the mapping to
        // AvailabilityErrorFallback before the task is built, so the task only sees what that
        // fallback produces.
        val handler = TaskAdapter.toTask(SingleOnErrorResume(state, AvailabilityErrorFallback))

        handler.addListener(StatusSuccessHandler(listener, 1), null)
        handler.addListener(null, StatusErrorHandler(listener, 2))
    }

    /**
     * Fetches one purchase by id. The chain builds a request value, runs it on the io dispatcher,
     * executes it via RequestExecution, parses the response and maps it to a model. deliverResult
     * then hands it to listener with PurchaseMapper.
     */
    override fun fetchPurchaseById(purchaseId: String, listener: PurchaseInfoCallback) {
        val payComponent = PayComponent.instance
            ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                "To get an instance of the RuStorePayClient, you must first initialize it",
            )
        val purchaseInteractor = payComponent.interactors.value.purchases
        val ksoPurchaseId = PurchaseId(purchaseId)
        val purchasesRepository = purchaseInteractor.repository.purchaseInfoInteractor.repository
        val remoteSource = purchasesRepository.remoteSource
        val purchasesApi = remoteSource.api

        val requestSingle = SingleJust(PurchaseInfoRequest(ksoPurchaseId))
        val dispatcher = PayDispatchers.io()
        // subscribeOn places the request chain on the io dispatcher, so the network call does not
        // run on the calling thread.
        val scheduledRequest = SchedulerOps.subscribeOn(dispatcher, requestSingle, dispatcher)
        // Nested maps read inside-out: execute the request, parse it with
        // PurchaseInfoResponseParser, then convert it with mapToModel; each step receives the
        // previous step's output.
        val handler = TaskAdapter.toTask(
            SingleTransforms.map(
                SingleTransforms.map(
                    SingleFlatMap(scheduledRequest, RequestExecution(purchasesApi.client)),
                    PurchaseInfoResponseParser(remoteSource, 1),
                ),
                purchasesRepository.purchaseMapper::mapToModel,
            ),
        )

        deliverResult(listener, PurchaseMapper(0), handler)
    }

    /**
     * Subscriptions come from the purchase repository's pay state, mapped with PayStateMapping,
     * with errors resumed by PayStateErrorFallback before the task is built.
     */
    override fun fetchSubscriptions(listener: SubscriptionsCallback) {
        val payComponent = PayComponent.instance
            ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                "To get an instance of the RuStorePayClient, you must first initialize it",
            )
        val stateSource = payComponent.interactors.value.purchases.repository.payState.source
        val state = SingleTransforms.map(stateSource.fetch(PayStateRequest(stateSource)), PayStateMapping)
        val handler = TaskAdapter.toTask(SingleOnErrorResume(state, PayStateErrorFallback))

        deliverResult(listener, SubscriptionsMapper(0), handler)
    }

    override fun fetchPurchasesByFilter(
        productType: ProductTypeOption?,
        purchaseStatus: PurchaseStatusOption?,
        listener: FilteredPurchasesCallback,
    ) {
        val payComponent = PayComponent.instance
            ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                "To get an instance of the RuStorePayClient, you must first initialize it",
            )
        val purchaseInteractor = payComponent.interactors.value.purchases
        // Null options, and any option not listed, fall to else and become null, which is passed
        // to PurchasesRequest as is.
        val ksoProductType = when (productType) {
            ProductTypeOption.NON_CONSUMABLE_PRODUCT -> ProductType.NON_CONSUMABLE_PRODUCT
            ProductTypeOption.CONSUMABLE_PRODUCT -> ProductType.CONSUMABLE_PRODUCT
            ProductTypeOption.SUBSCRIPTION -> ProductType.SUBSCRIPTION
            else -> null
        }
        // Product and subscription statuses share the PurchaseStatus type, so one parameter
        // carries either kind. ACTIVE, PAUSED, TERMINATED and CLOSED map to subscription statuses;
        // the rest map to product statuses.
        val ksoPurchaseStatus: PurchaseStatus? = when (purchaseStatus) {
            PurchaseStatusOption.INVOICE_CREATED -> ProductPurchaseStatus.INVOICE_CREATED
            PurchaseStatusOption.CANCELLED -> ProductPurchaseStatus.CANCELLED
            PurchaseStatusOption.PROCESSING -> ProductPurchaseStatus.PROCESSING
            PurchaseStatusOption.REJECTED -> ProductPurchaseStatus.REJECTED
            PurchaseStatusOption.CONFIRMED -> ProductPurchaseStatus.CONFIRMED
            PurchaseStatusOption.REFUNDED -> ProductPurchaseStatus.REFUNDED
            PurchaseStatusOption.REFUNDING -> ProductPurchaseStatus.REFUNDING
            PurchaseStatusOption.EXECUTING -> ProductPurchaseStatus.EXECUTING
            PurchaseStatusOption.EXPIRED -> ProductPurchaseStatus.EXPIRED
            PurchaseStatusOption.PAID -> ProductPurchaseStatus.PAID
            PurchaseStatusOption.REVERSED -> ProductPurchaseStatus.REVERSED
            PurchaseStatusOption.ACTIVE -> SubscriptionPurchaseStatus.ACTIVE
            PurchaseStatusOption.PAUSED -> SubscriptionPurchaseStatus.PAUSED
            PurchaseStatusOption.TERMINATED -> SubscriptionPurchaseStatus.TERMINATED
            PurchaseStatusOption.CLOSED -> SubscriptionPurchaseStatus.CLOSED
            else -> null
        }

        val purchasesRepository = purchaseInteractor.repository.purchasesInteractor.repository
        val remoteSource = purchasesRepository.remoteSource
        val purchasesApi = remoteSource.api
        // Both filters travel in a single request, scheduled on io like the other queries.
        val requestSingle = SingleJust(PurchasesRequest(ksoProductType, ksoPurchaseStatus))
        val dispatcher = PayDispatchers.io()
        val scheduledRequest = SchedulerOps.subscribeOn(dispatcher, requestSingle, dispatcher)
        val handler = TaskAdapter.toTask(
            SingleTransforms.map(
                SingleTransforms.map(
                    SingleFlatMap(scheduledRequest, purchasesApi.client::createRequest),
                    PurchasesResponseParser(remoteSource),
                ),
                PurchasesModelMapper(purchasesRepository, 0),
            ),
        )

        deliverResult(listener, PurchasesMapper(0), handler)
    }

    /**
     * Tracks the cancellation analytics event before building the request, so the event is
     * recorded even when the request later fails.
     */
    override fun cancelPurchase(purchaseId: String, listener: CancelPurchaseCallback) {
        val payComponent = PayComponent.instance
            ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                "To get an instance of the RuStorePayClient, you must first initialize it",
            )
        val purchaseInteractor = payComponent.interactors.value.purchases
        val ksoPurchaseId = PurchaseId(purchaseId)
        val purchaseRepository = purchaseInteractor.repository
        val analytics = purchaseRepository.analytics

        // Event parameters: SDK info and environment, then the purchase id
        val eventParams = buildMap {
            putAll(
                buildMap {
                    val sdkInfo = analytics.sdkInfoRepository.source.load()
                    putAll(
                        mapOf(
                            "sdkName" to "ru.rustore.sdk:pay",
                            "sdkType" to sdkInfo.type,
                            "sdkVersion" to "10.3.1",
                        ),
                    )
                    // A sandbox config gives "1" and any other gives "0".
                    val sandbox = when (analytics.configProvider.current().isSandbox) {
                        true -> "1"
                        false -> "0"
                    }
                    put("sandbox", sandbox)
                    // "without_rustore" is "true" whenever the stored state is anything but
                    // Installed, including a null state.
                    put(
                        "without_rustore",
                        (analytics.environment.repository.ruStoreState.reference.get() !is RuStoreState.Installed)
                            .toString(),
                    )
                    put("package_name", analytics.context.packageName)
                },
            )
            put("purchaseId", ksoPurchaseId.value)
        }
        // The event name is fixed for cancellation; confirmPurchase builds the same parameters
        // under the confirmed event name.
        analytics.tracker.track("paySheet.purchaseProduct.cancelled", eventParams)

        val cancelInteractor = purchaseRepository.cancelInteractor
        val cancelDataSource = cancelInteractor.repository.dataSource
        val cancelApi = cancelDataSource.api
        val requestSingle = SingleJust(CancelPurchaseRequest(ksoPurchaseId))
        val dispatcher = PayDispatchers.io()
        val scheduledRequest = SchedulerOps.subscribeOn(dispatcher, requestSingle, dispatcher)
        // Steps from the inside out: run the cancel request, handle the raw response with
        // CancelResponseHandler, map it with CancelResultMapper, and finish with CancelCompletion,
        // which holds the id and the interactor.
        val handler = TaskAdapter.toTask(
            SingleTransforms.map(
                SingleTransforms.map(
                    SingleTransforms.map(
                        SingleFlatMap(scheduledRequest, cancelApi.client::createRequest),
                        CancelResponseHandler(cancelDataSource),
                    ),
                    CancelResultMapper,
                ),
                CancelCompletion(ksoPurchaseId, cancelInteractor),
            ),
        )
        // Success and error listeners are registered separately on the task, as in the purchase
        // methods.
        handler.addListener(UnitSuccessHandler(listener, 11), null)
        handler.addListener(null, UnitErrorHandler(listener, 10))
    }

    /**
     * Follows the same sequence as cancelPurchase, but tracks a confirmed event and carries the
     * optional developer payload in the request.
     */
    override fun confirmPurchase(purchaseId: String, developerPayload: String?, listener: ConfirmPurchaseCallback) {
        val payComponent = PayComponent.instance
            ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                "To get an instance of the RuStorePayClient, you must first initialize it",
            )
        val purchaseInteractor = payComponent.interactors.value.purchases
        val ksoPurchaseId = PurchaseId(purchaseId)
        // A null payload stays null and reaches ConfirmPurchaseRequest unwrapped.
        val ksoDeveloperPayload = developerPayload?.let { DeveloperPayload(it) }
        val purchaseRepository = purchaseInteractor.repository
        val analytics = purchaseRepository.analytics

        // Event parameters: SDK info and environment, then the purchase id
        val eventParams = buildMap {
            putAll(
                buildMap {
                    val sdkInfo = analytics.sdkInfoRepository.source.load()
                    putAll(
                        mapOf(
                            "sdkName" to "ru.rustore.sdk:pay",
                            "sdkType" to sdkInfo.type,
                            "sdkVersion" to "10.3.1",
                        ),
                    )
                    val sandbox = when (analytics.configProvider.current().isSandbox) {
                        true -> "1"
                        false -> "0"
                    }
                    put("sandbox", sandbox)
                    put(
                        "without_rustore",
                        (analytics.environment.repository.ruStoreState.reference.get() !is RuStoreState.Installed)
                            .toString(),
                    )
                    put("package_name", analytics.context.packageName)
                },
            )
            put("purchaseId", ksoPurchaseId.value)
        }
        analytics.tracker.track("paySheet.purchaseProduct.confirmed", eventParams)

        val confirmInteractor = purchaseRepository.confirmInteractor
        val confirmDataSource = confirmInteractor.repository.dataSource
        val confirmApi = confirmDataSource.api
        val requestSingle = SingleJust(ConfirmPurchaseRequest(ksoPurchaseId, ksoDeveloperPayload))
        val dispatcher = PayDispatchers.io()
        val scheduledRequest = SchedulerOps.subscribeOn(dispatcher, requestSingle, dispatcher)
        // Steps from the inside out: run the confirm request, then ConfirmResponseHandler,
        // ConfirmResultMapper and finally ConfirmCompletion with the id and interactor.
        val handler = TaskAdapter.toTask(
            SingleTransforms.map(
                SingleTransforms.map(
                    SingleTransforms.map(
                        SingleFlatMap(scheduledRequest, confirmApi.client::createRequest),
                        ConfirmResponseHandler(confirmDataSource),
                    ),
                    ConfirmResultMapper,
                ),
                ConfirmCompletion(ksoPurchaseId, confirmInteractor),
            ),
        )
        handler.addListener(UnitSuccessHandler(listener, 11), null)
        handler.addListener(null, UnitErrorHandler(listener, 10))
    }

    /**
     * Fetches products for the given ids. An empty list still builds and sends a ProductsRequest
     * carrying no ids.
     */
    override fun fetchProducts(productIds: List<String>, listener: ProductsCallback) {
        val payComponent = PayComponent.instance
            ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
                "To get an instance of the RuStorePayClient, you must first initialize it",
            )
        val productInteractor = payComponent.interactors.value.products
        val ksoProductIds = productIds.map { ProductId(it) }
        val productsDataSource = productInteractor.useCase.repository.dataSource
        val productsRemoteSource = productsDataSource.remoteSource
        val productsApi = productsRemoteSource.api

        val requestSingle = SingleJust(ProductsRequest(productsApi, ksoProductIds))
        val dispatcher = PayDispatchers.io()
        // Unlike the other queries, the scheduled request passes through ProductsRequestBuilder
        // before ProductsRequestExecutor runs it.
        val preparedRequest = SingleTransforms.map(
            SchedulerOps.subscribeOn(dispatcher, requestSingle, dispatcher),
            ProductsRequestBuilder(productsApi),
        )
        val handler = TaskAdapter.toTask(
            SingleTransforms.map(
                SingleTransforms.map(
                    SingleFlatMap(preparedRequest, ProductsRequestExecutor(productsApi)),
                    ProductsResponseParser(productsRemoteSource),
                ),
                ProductsModelMapper(productsDataSource),
            ),
        )

        // Parsed and mapped products reach listener through deliverResult with ProductsMapper.
        deliverResult(listener, ProductsMapper(0), handler)
    }
}
