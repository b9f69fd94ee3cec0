/*
 * The page script of the EPUB reader library. EpubProviderImpl injects it into every page it
 * serves; the Java side calls namo.executeFunction({functionName: ...}) and hears back through
 * window.namo_bridge.onCallback(JSON string).
 */
var namo = window.namo || {};
window.namo = namo;
namo.viewport = namo.viewport || {};
namo.bindings = namo.bindings || {};
namo.initialTextInputs = namo.initialTextInputs || [];
namo.mediaOverlay = namo.mediaOverlay || [];
if (!navigator.epubReadingSystem) {
    navigator.epubReadingSystem = {
        name: "NamoEpubLibrary",
        version: "",
        layoutStyle: "paginated",
        hasFeature: function (feature) {
            return ["dom-manipulation", "layout-changes", "touch-events", "mouse-events", "keyboard-events", "spine-scripting"].indexOf(feature) >= 0;
        }
    };
}

namo.functions = {};

namo.executeFunction = function (params) {
    var f = namo.functions[params.functionName];
    if (f) {
        f(params);
    }
};
