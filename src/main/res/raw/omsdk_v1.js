/* Measurement script placeholder: the OMSDK stand-in (stubs/) needs no page-side code. */
window.omidSessionInterface = window.omidSessionInterface || {};
