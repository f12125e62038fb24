/*
 * $(el).align(target, {targetX, targetY, popupX, popupY}): places the elements so that their point at
 * (popupX%, popupY%) lies on the point of target at (targetX%, targetY%). Defaults align the top left of
 * the elements to the bottom left of target.
 */
(function($) {
	$.fn.align = function(target, options) {
		var o = $.extend({targetX: 0, targetY: 100, popupX: 0, popupY: 0}, options);
		var $target = $(target);
		var offset = $target.offset();
		return this.each(function() {
			var $this = $(this);
			$this.css({
				position: "absolute",
				left: (offset.left + $target.outerWidth() * o.targetX / 100 - $this.outerWidth() * o.popupX / 100) + "px",
				top: (offset.top + $target.outerHeight() * o.targetY / 100 - $this.outerHeight() * o.popupY / 100) + "px"
			});
		});
	};
})(jQuery);
