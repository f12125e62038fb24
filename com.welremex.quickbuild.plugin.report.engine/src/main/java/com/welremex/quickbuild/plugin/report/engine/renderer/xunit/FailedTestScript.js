// Script of the failed test tables (AbstractTestRenderer): clicking a test title shows or hides
// its messages, showAll() shows the messages of every test, and the "Top" links scroll back to
// the report. Evaluated by Velocity: $panelId is the report panel's markup id, $gridId the table's.
function showAll() {
	$('#$gridId .test-details .test-messages').show();
}
$('#$gridId .test-details .test-title').css('cursor', 'pointer').click(function() {
	$(this).siblings('.test-messages').toggle();
});
$('#$gridId p.gotop a').click(function() {
	$('html, body').animate({scrollTop: $('#$panelId').offset().top}, 'fast');
	return false;
});
